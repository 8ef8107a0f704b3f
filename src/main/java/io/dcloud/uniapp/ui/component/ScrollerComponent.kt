/*
 * scroll-view: the host view is a BounceSmartScrollerView that wraps an inner horizontal or
 * vertical scroller, and the scroller holds a UniView content view that receives the children
 * through getRealView. ScrollListener mirrors the offset into the node's attrs in dp and sends the
 * scroll events that are listened for. scrollTo takes scrollWithAnimation into account. Refresh
 * header calls are forwarded to the host view when it is a BaseSmartSwipeLayout.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.dom.node.BodyNode
import io.dcloud.uniapp.dom.node.DomNode
import io.dcloud.uniapp.runtime.ScrollEvent
import io.dcloud.uniapp.runtime.ScrollEventDetail
import io.dcloud.uniapp.runtime.ScrollToLowerEvent
import io.dcloud.uniapp.runtime.ScrollToLowerEventDetail
import io.dcloud.uniapp.runtime.ScrollToUpperEvent
import io.dcloud.uniapp.runtime.ScrollToUpperEventDetail
import io.dcloud.uniapp.ui.view.UniView
import io.dcloud.uniapp.ui.view.refresh.core.BaseSmartRefreshHeader
import io.dcloud.uniapp.ui.view.refresh.core.BaseSmartSwipeLayout
import io.dcloud.uniapp.ui.view.refresh.wrapper.BounceSmartScrollerView
import io.dcloud.uniapp.ui.view.scroller.IScrollerView
import io.dcloud.uniapp.ui.view.scroller.UniHorizontalScrollerView
import io.dcloud.uniapp.ui.view.scroller.UniScrollerView
import io.dcloud.uniapp.util.UniUtil

/**
 * scroll-view: a vertical or horizontal scroller (inside the refresh layout) whose content holds
 * the children; reports scroll, scrolltoupper, scrolltolower and scrollend (values in dp).
 */
class ScrollerComponent(proxy: PageProxy, componentData: IComponentData) : BasicScrollContaierComponent<ViewGroup>(proxy, componentData) {
    /**
     * The inner scroller, kept apart from the returned wrapper, which is the host view.
     */
    private var scroller: ViewGroup? = null
    /**
     * The content view that receives child views.
     */
    private var content: UniView? = null
    /**
     * Kept so that a value set before the view exists is still applied in initComponentHostView.
     */
    private var customNestedScroll = false
    private var scrollWithAnimation = false

    private val horizontal: Boolean
        get() {
            // Recomputed on every read. Example: scrollX true with scrollY false gives horizontal,
            // and both true gives vertical unless direction is "horizontal".
            val attrs = componentData.getAttrsMap()
            return (componentData as? ScrollerComponentData)?.getScrollOrientation() == RecyclerView.HORIZONTAL ||
                UniUtil.getString(attrs["direction"]) == "horizontal" ||
                (UniUtil.getBoolean(attrs["scrollX"], false) && !UniUtil.getBoolean(attrs["scrollY"], false))
        }

    override fun initComponentHostView(context: Context): ViewGroup {
        // Only the vertical scroller gets the component id and the nested scroll flag.
        val inner: ViewGroup = if (horizontal) UniHorizontalScrollerView(context) else UniScrollerView(context).also {
            it.componentId = id
            it.customNestedScroll = customNestedScroll
        }
        val contentView = UniView(context)
        inner.addView(contentView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        (inner as IScrollerView).addScrollViewListener(ScrollListener())
        // The page's root scroll-view (the body's first child) drives onPageScroll and onReachBottom.
        val node = componentData.node
        // Only the first child of the body is registered as the root scroll view.
        if (node?.parentNode is BodyNode && node.parentNode?.firstChild === node) {
            proxy.pageNode.page.pageEventHelper.setRootScrollView(inner)
        }
        scroller = inner
        content = contentView
        return BounceSmartScrollerView(context, inner, this)
    }

    /**
     * Children are placed in the content view, not in the wrapper.
     */
    override fun getRealView(): ViewGroup? = content

    override fun getInnerView(): View? = scroller

    override fun updateComponentLayout(left: Int, top: Int, width: Int, height: Int) {
        super.updateComponentLayout(left, top, width, height)
        // Children's frames include the top/left padding; the content keeps the far padding.
        val data = componentData
        // Right and bottom padding are padding plus border; for example, padding 10 and border 2
        // on the right give 12 px.
        content?.setPadding(0, 0,
            (data.getPadding(FlexNodeStyle.Edge.EDGE_RIGHT) + data.getBorder(FlexNodeStyle.Edge.EDGE_RIGHT)).toInt(),
            (data.getPadding(FlexNodeStyle.Edge.EDGE_BOTTOM) + data.getBorder(FlexNodeStyle.Edge.EDGE_BOTTOM)).toInt())
    }

    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        when (key) {
            "scrollTop" -> scroller?.post { scrollTo(scroller?.scrollX ?: 0, UniUtil.value2px(value).toInt()) }
            "scrollLeft" -> scroller?.post { scrollTo(UniUtil.value2px(value).toInt(), scroller?.scrollY ?: 0) }
            "scrollWithAnimation" -> scrollWithAnimation = UniUtil.getBoolean(value, false)
            "showScrollbar" -> scroller?.let {
                // A missing value shows both scrollbars.
                val show = UniUtil.getBoolean(value, true)
                it.isVerticalScrollBarEnabled = show
                it.isHorizontalScrollBarEnabled = show
            }
            "upperThreshold" -> edgeHelper()?.upperThreshold = UniUtil.value2px(value, 50f)
            "lowerThreshold" -> edgeHelper()?.lowerThreshold = UniUtil.value2px(value, 50f)
            "scrollX", "scrollY", "direction" -> {}
            else -> return super.setAttrProperty(key, value)
        }
        return true
    }

    /**
     * Null when the scroller is neither of the two known types.
     */
    private fun edgeHelper() = (scroller as? UniScrollerView)?.helper ?: (scroller as? UniHorizontalScrollerView)?.helper

    override fun attachRefreshHeader(refreshHeader: BaseSmartRefreshHeader): Boolean {
        // Reports false when the host view is not a swipe layout.
        return (hostView as? BaseSmartSwipeLayout)?.attachRefreshHeader(refreshHeader) ?: false
    }

    override fun detachRefreshHeader(refreshHeader: BaseSmartRefreshHeader?) {
        (hostView as? BaseSmartSwipeLayout)?.detachRefreshHeader(refreshHeader)
    }

    override fun isRefreshing(): Boolean = (hostView as? BaseSmartSwipeLayout)?.isRefreshing ?: false

    override fun setCustomNestedScroll(isNested: Boolean) {
        // The flag is stored for a view built later and applied to an existing vertical scroller.
        customNestedScroll = isNested
        (scroller as? UniScrollerView)?.customNestedScroll = isNested
    }

    override fun scrollTo(x: Int, y: Int) {
        val view = scroller ?: return
        // Only the two known scroller types animate; for any other type an animated scroll does
        // nothing.
        if (scrollWithAnimation) {
            when (view) {
                is UniScrollerView -> view.smoothScrollTo(x, y)
                is UniHorizontalScrollerView -> view.smoothScrollTo(x, y)
            }
        } else {
            view.scrollTo(x, y)
        }
    }

    override fun scrollBy(x: Int, y: Int) {
        // Always jumps, ignoring scrollWithAnimation; scrollToTop below does the same.
        scroller?.scrollBy(x, y)
    }

    override fun scrollToTop() {
        scroller?.scrollTo(0, 0)
    }

    private inner class ScrollListener : IScrollerView.ScrollViewListener {
        override fun onScrollChanged(scrollView: ViewGroup, x: Int, y: Int, oldx: Int, oldy: Int, isTouch: Boolean) {
            // The node's scrollTop/scrollLeft follow the view, so reading them works and setting an
            // earlier value again scrolls back.
            (componentData.node as? DomNode)?.let { node ->
                for ((key, value) in arrayOf("scrollTop" to UniUtil.px2dip(y), "scrollLeft" to UniUtil.px2dip(x))) {
                    // Writes both maps with dp values; at density 3, y = 300 px is stored as 100.
                    node.attributes[key] = value
                    node.componentAttrs[key] = value
                }
            }
            if (hasEvent("scroll")) {
                // Deltas are the change since the last callback, converted to dp.
                sendEvent("scroll", ScrollEvent("scroll", detail(scrollView, x - oldx, y - oldy)))
            }
        }

        override fun onScrollStopped(scrollView: ViewGroup, x: Int, y: Int) {
            if (hasEvent("scrollend")) {
                // A stop reports zero deltas along with the final position.
                sendEvent("scrollend", ScrollEvent("scrollend", detail(scrollView, 0, 0)))
            }
        }

        override fun onScrollToLower(scrollView: ViewGroup, x: Int, y: Int, direction: String) {
            if (hasEvent("scrolltolower")) {
                sendEvent("scrolltolower", ScrollToLowerEvent("scrolltolower", ScrollToLowerEventDetail(direction)))
            }
        }

        override fun onScrollToUpper(scrollView: ViewGroup, x: Int, y: Int, direction: String) {
            if (hasEvent("scrolltoupper")) {
                sendEvent("scrolltoupper", ScrollToUpperEvent("scrolltoupper", ScrollToUpperEventDetail(direction)))
            }
        }

        private fun detail(scrollView: ViewGroup, dx: Int, dy: Int) = ScrollEventDetail().apply {
            // Every field is in dp; scrollWidth and scrollHeight come from the scroller itself.
            val view = scrollView as IScrollerView
            deltaX = UniUtil.px2dip(dx)
            deltaY = UniUtil.px2dip(dy)
            scrollLeft = UniUtil.px2dip(scrollView.scrollX)
            scrollTop = UniUtil.px2dip(scrollView.scrollY)
            scrollWidth = UniUtil.px2dip(view.getScrollWidth())
            scrollHeight = UniUtil.px2dip(view.getScrollHeight())
        }
    }
}
