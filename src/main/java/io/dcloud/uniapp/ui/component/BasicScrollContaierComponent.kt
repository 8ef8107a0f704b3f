/*
 * Adds a pull-to-refresh header and nested scroll forwarding to scroll containers whose host view
 * may be a BaseSmartSwipeLayout. Attribute setters store the refresher settings in fields and push
 * them to that layout. refreshHeader holds the one header in use: a DefaultRefreshHeader for
 * "black" or "white", or a CustomRefreshHeader built from the last child with slot "refresher". A
 * triggered refresh does not start on the layout until the page's show animation has ended. Nested
 * scroll callbacks reach componentData only when the scrolling target has custom nested scroll
 * turned on. Subclasses supply header attach and detach, the refreshing check, the inner view and
 * scrolling.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.component.refresh.CustomRefreshHeader
import io.dcloud.uniapp.ui.component.refresh.DefaultRefreshHeader
import io.dcloud.uniapp.ui.view.list.UniRecyclerView
import io.dcloud.uniapp.ui.view.refresh.core.BaseSmartRefreshHeader
import io.dcloud.uniapp.ui.view.refresh.core.BaseSmartSwipeLayout
import io.dcloud.uniapp.ui.view.scroller.UniHorizontalScrollerView
import io.dcloud.uniapp.ui.view.scroller.UniScrollerView
import io.dcloud.uniapp.util.UniUtil

import kotlin.jvm.functions.Function2

abstract class BasicScrollContaierComponent<T: ViewGroup>(proxy: PageProxy, componentData: IComponentData): BasicContainerComponent<T>(proxy, componentData), IParentNestedScrollListener {

    /**
     * Becomes true once the page's show animation ends. Until then setRefresherTriggered records
     * the state on the header but never starts or finishes a refresh on the layout.
     */
    var pageShowFinish = false
    /**
     * Header currently in use. It is null before one is attached, and under style "none" when no
     * refresher slot child exists.
     */
    private var refreshHeader: BaseSmartRefreshHeader? = null

    internal var refresherEnabled: Boolean = false
    internal var refresherTriggered: Boolean = false
    private var refresherDefaultStyle: String = "black"
    /**
     * Starts as 45 converted by value2px. It changes only while refresherEnabled is true.
     */
    internal var refresherThreshold = UniUtil.value2px(45)
    /**
     * Stays -1 until the attribute is applied with the refresher enabled. A missing value then
     * falls back to 0, which value2px converts.
     */
    internal var refresherMaxDragDistance = -1f
    internal var refresherBackground: String = "transparent"

    /**
     * Returning true for "overflow" keeps the base class from ever applying it. All other keys go
     * to super.
     */
    override fun setStyleProperty(key: String?, value: Any?): Boolean {
        when (key) {
            "overflow" -> {
                // overflow 不做处理
                return true
            }
        }
        return super.setStyleProperty(key, value)
    }

    /**
     * Every refresher slot child, in the order added. Only the last one is turned into a header
     * when the style is "none".
     */
    val customRefreshHeaders = mutableListOf<IComponent>()

    /**
     * Each refresher key returns true, so the base class never sees it. Unreadable values fall
     * back to the current field for booleans and strings, to 45 for the threshold and to 0 for the
     * max drag distance.
     */
    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        when (key) {
            "refresherEnabled" -> {
                setRefresherEnabled(UniUtil.getBoolean(value, refresherEnabled))
                return true
            }

            "refresherDefaultStyle" -> {
                setRefresherDefaultStyle(UniUtil.getString(value) ?: refresherDefaultStyle)
                return true
            }
            "refresherBackground" -> {
                setRefresherBackground(UniUtil.getString(value) ?: refresherBackground)
                return true
            }
            "refresherThreshold" -> {
                setRefresherThreshold(UniUtil.getFloat(value, 45f))
                return true
            }
            "refresherMaxDragDistance" -> {
                setRefresherMaxDragDistance(UniUtil.getFloat(value, 0f))
                return true
            }
            "refresherTriggered" -> {
                setRefresherTriggered(UniUtil.getBoolean(value, refresherTriggered))
                return true
            }
            "customNestedScroll" -> {
                setCustomNestedScroll(UniUtil.getBoolean(value, false))
                return true
            }
        }
        return super.setAttrProperty(key, value)
    }

    init {
        // This listener covers a refresherTriggered that was set to true before the page was
        // shown, which setRefresherTriggered could not start at that point.
        proxy.addFrameViewEventListener(object: PageProxy.FrameViewEventListener{
            override fun    onShowAnimationEnd() {
                pageShowFinish = true
                // A refresh starts only if a header exists. Without one, the triggered flag stays
                // set and nothing runs.
                if (refresherTriggered && refreshHeader != null) {
                    (hostView as? BaseSmartSwipeLayout)?.autoRefresh()
                }
            }
        })
    }

    /**
     * Enabling attaches a default header only for "black" or "white". Under "none", headers come
     * from addChildComponent or setRefresherDefaultStyle.
     */
    private fun setRefresherEnabled(enabled: Boolean) {
        this.refresherEnabled = enabled

        (hostView as? BaseSmartSwipeLayout)?.setEnableRefresh(this.refresherEnabled)
        if (this.refresherEnabled) {
            if (refresherDefaultStyle == "black" || refresherDefaultStyle == "white") {
                // The attach is posted to the host view's queue, so nothing attaches while
                // hostView is null.
                hostView?.post {
                    attachDefaultRefreshHeader(proxy.getContext(), refresherDefaultStyle)
                }
            }
        }
    }

    /**
     * While the refresher is disabled the value is dropped, not stored, so it is kept only if
     * refresherEnabled was applied first. For example, 60 is stored as value2px(60) and passed to
     * the layout.
     */
    private fun setRefresherThreshold(threshold: Float) {
        if (refresherEnabled) {
            refresherThreshold = UniUtil.value2px(threshold)
            (hostView as? BaseSmartSwipeLayout)?.setRefresherThreshold(refresherThreshold)
        }
    }

    private fun setRefresherMaxDragDistance(maxDistance: Float) {
        if (refresherEnabled) {
            refresherMaxDragDistance = UniUtil.value2px(maxDistance)
            (hostView as? BaseSmartSwipeLayout)?.setRefresherMaxDragDistance(refresherMaxDragDistance)
        }
    }

    override fun bindData() {
        refresherEnabled = UniUtil.getBoolean(this.componentData.getAttrsMap()["refresherEnabled"], false)
        // The default "black" applies when the attribute is absent. The elvis operator keeps the
        // current field if getString still yields null.
        refresherDefaultStyle = UniUtil.getString(this.componentData.getAttrsMap()["refresherDefaultStyle"], "black") ?: refresherDefaultStyle
        // Both fields are set before super.bindData runs.
        super.bindData()
    }

    /**
     * Values other than "none", "black" and "white" are stored but change no header. Nothing
     * happens at all while the refresher is disabled.
     */
    private fun setRefresherDefaultStyle(style: String) {
        if (refresherEnabled) {
            refresherDefaultStyle = style
            if (isRefreshing()) {
                // While a refresh is running, the call retries every 500 ms with the latest stored
                // style until isRefreshing returns false, so the header is never swapped
                // mid-refresh.
                this.hostView?.postDelayed({ setRefresherDefaultStyle(refresherDefaultStyle) }, 500)
            } else {
                when (style) {
                    "none" -> {
                        detachRefreshHeader(refreshHeader)
                        //查找一个已经存在的自定义样式
                        if(customRefreshHeaders.isNotEmpty()) {
                            // Each switch to "none" builds a new CustomRefreshHeader from the
                            // newest slot child.
                            refreshHeader = createCustomRefreshHeader(customRefreshHeaders.last())
                            attachRefreshHeader(refreshHeader!!)
                        } else {
                            refreshHeader = null
                        }
                    }
                    "black", "white" -> {
                        //当上一次是自定义样式时，需要先移除后在进行默认样式展示
                        if (refreshHeader is CustomRefreshHeader) {
                            // Setting it to null makes attachDefaultRefreshHeader create a new
                            // default header.
                            detachRefreshHeader(refreshHeader)
                            refreshHeader = null
                        }
                        attachDefaultRefreshHeader(proxy.getContext(), style)
                    }
                }
            }
        }
    }

    /**
     * An existing header is reused and re-attached only if it was detached. The style argument
     * takes effect only when a new DefaultRefreshHeader is created here.
     */
    private fun attachDefaultRefreshHeader(context: Context, style: String) {
        if (refreshHeader == null) {
            refreshHeader = DefaultRefreshHeader(context, style, this)
        }
        if (!refreshHeader!!.isAttach()) {
            attachRefreshHeader(refreshHeader!!)
        }
    }

    /**
     * The value is always stored, but it reaches the layout only once a header exists.
     */
    private fun setRefresherBackground(background: String) {
        this.refresherBackground = background
        if (hostView != null && refreshHeader != null) {
            (hostView as? BaseSmartSwipeLayout)?.setRefresherBackground(background)
        }
    }

    /**
     * The call is ignored while the refresher is disabled. With no header, only the field changes.
     */
    private fun setRefresherTriggered(triggered: Boolean) {
        if (refresherEnabled) {
            this.refresherTriggered = triggered
            refreshHeader?.let {
                // If the header already has this state, the call returns early, so repeating a
                // value never restarts or refinishes a refresh.
                if (it.getRefresherTriggered() == triggered) {
                    return
                }
                it.setRefresherTriggered(triggered)

                (hostView as? BaseSmartSwipeLayout)?.let {
                    if (pageShowFinish) {
                        //下拉完成，加载中
                        if (it.isRefreshing) {
                            // Only false ends a refresh that is running. A true value during a
                            // refresh changes nothing on the layout.
                            if (!triggered)
                                it.finishRefresh()
                        } else {
                            if (triggered) {
                                //加载中
                                getInnerView()?.apply {
                                    //自动滚动到顶部
                                    if (canScrollVertically(-1)) {
                                        // canScrollVertically(-1) is true when the view is not at
                                        // its top. Scrolling up first keeps the header visible at
                                        // the top.
                                        scrollToTop()
                                    }
                                    // autoRefresh runs inside getInnerView()?.apply, so a null
                                    // inner view means the refresh never starts.
                                    it.autoRefresh()
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * A child with slot "refresher" never becomes an ordinary child. It is recorded, and under
     * style "none" it replaces the current header at once, so the last one added wins.
     */
    override fun addChildComponent(child: IComponent, anchor: IComponent?) {
        val slot = UniUtil.getString(child.getComponentData().getAttrsMap()["slot"])
        if (slot == "refresher") {
            customRefreshHeaders.add(child)
            if (refresherDefaultStyle == "none") {
                //默认样式为none ，即自定义组件，加载最后一个
                refreshHeader?.let {
                    detachRefreshHeader(it)
                }
                refreshHeader = createCustomRefreshHeader(child)
                attachRefreshHeader(refreshHeader!!)
            }
        } else {
            super.addChildComponent(child, anchor)
        }
    }

    private fun createCustomRefreshHeader(child: IComponent): CustomRefreshHeader {
        return CustomRefreshHeader(proxy.getContext(), child, this)
    }

    /**
     * Only UniScrollerView, and UniRecyclerView with vertical orientation, can start a custom
     * nested scroll. A horizontal scroller or horizontal list always returns false.
     */
    override fun onStartNestedScroll(child: View, target: View, type: Int, nestedScrollAxes: Int): Boolean {
        var customNestedScroll = false
        var id = ""
        if (target is UniScrollerView) {
            customNestedScroll =target.customNestedScroll
            id = target.componentId
        } else if (target is UniHorizontalScrollerView) {

        } else if (target is UniRecyclerView) {
            //目前不支持横向列表滚动事件
            if (target.orientation == RecyclerView.VERTICAL) {
                customNestedScroll = target.customNestedScroll
                id = target.recyclerId
            }
        }

        if (customNestedScroll) {
            // type == TYPE_TOUCH tells a finger drag apart from a fling. The result depends on
            // componentData.startNestedScroll for the target's id.
            return this.componentData.startNestedScroll(id, type == ViewCompat.TYPE_TOUCH)
        }
        return false
    }

    override fun onNestedPreScroll(
        target: View,
        dx: Int,
        dy: Int,
        type: Int,
        callback: Function2<in Int, in Int, Unit>
    ) {
        // The pre-scroll is forwarded for every target, with the same touch flag; the callback is
        // passed through unchanged.
        this.componentData.nestedPreScroll(dx, dy,  type == ViewCompat.TYPE_TOUCH, callback)
    }

    override fun onStopNestedScroll(target: View, type: Int) {
        componentData.stopNestedScroll(type == ViewCompat.TYPE_TOUCH)
    }


    abstract fun attachRefreshHeader(refreshHeader: BaseSmartRefreshHeader): Boolean

    abstract fun detachRefreshHeader(refreshHeader: BaseSmartRefreshHeader?)

    /**
     * setRefresherDefaultStyle relies on this to defer style changes during a refresh.
     */
    abstract fun isRefreshing(): Boolean

    /**
     * The view checked for scroll position before a triggered refresh. If it returns null, the
     * triggered refresh is skipped.
     */
    abstract fun getInnerView(): View?

    /**
     * @param isNested 是否开启自定义嵌套滚动
     */
    abstract fun setCustomNestedScroll(isNested: Boolean)

    abstract fun scrollTo(x: Int, y: Int)
    abstract fun scrollBy(x: Int, y: Int)
    abstract fun scrollToTop()


}
