/*
 * Exposes the list-item children to a stable-id RecyclerView adapter: position i is child i, the
 * view type comes from its ListItemNode and the row id from the component id. Adding or removing a
 * child only sets itemsChanged; the adapter is notified once, at onRenderFinish. Binding a row
 * sizes it from the item's frame plus its section offsets, then attaches the item's view, moving
 * it between rows or patching another item's views where it can. Per-position pixel extents feed
 * both the recycler's itemExtent and scrollTo's mapping from offset to position. Sticky positions
 * are the StickyHeaderComponent children.
 */
package io.dcloud.uniapp.ui.component.list

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.dom.node.DomNode
import io.dcloud.uniapp.dom.node.list.ListItemNode
import io.dcloud.uniapp.runtime.INode
import io.dcloud.uniapp.runtime.ScrollEvent
import io.dcloud.uniapp.runtime.ScrollEventDetail
import io.dcloud.uniapp.runtime.ScrollToLowerEvent
import io.dcloud.uniapp.runtime.ScrollToLowerEventDetail
import io.dcloud.uniapp.runtime.ScrollToUpperEvent
import io.dcloud.uniapp.runtime.ScrollToUpperEventDetail
import io.dcloud.uniapp.ui.component.BasicScrollContaierComponent
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.component.IComponentData
import io.dcloud.uniapp.ui.component.ScrollerComponentData
import io.dcloud.uniapp.ui.component.StickyHeaderComponent
import io.dcloud.uniapp.ui.view.list.IRecyclerViewScrollListener
import io.dcloud.uniapp.ui.view.list.ListItemDiffUtils
import io.dcloud.uniapp.ui.view.list.ListUtils
import io.dcloud.uniapp.ui.view.list.UniRecyclerView
import io.dcloud.uniapp.ui.view.list.UniRecyclerViewHolder
import io.dcloud.uniapp.ui.view.list.sticky.IStickyItemsProvider
import io.dcloud.uniapp.ui.view.refresh.core.BaseSmartRefreshHeader
import io.dcloud.uniapp.ui.view.refresh.core.BaseSmartSwipeLayout
import io.dcloud.uniapp.ui.view.refresh.wrapper.BounceSmartScrollerView
import io.dcloud.uniapp.ui.view.sticky.IStickyHeader
import io.dcloud.uniapp.ui.view.sticky.UniStickyProxyView
import io.dcloud.uniapp.util.UniUtil
import kotlin.math.roundToInt

/**
 * list-view: the refresh layout around a UniRecyclerView whose rows are the list-item children.
 * An item's views are made only when its row is bound; a row bound to another item of its view
 * type hands its views over through ListItemDiffUtils. Scroll events and the refresher work as in
 * scroll-view; sticky headers are pinned by the recycler.
 */
class ListViewComponent(proxy: PageProxy, componentData: IComponentData) :
    BasicScrollContaierComponent<ViewGroup>(proxy, componentData), IStickyItemsProvider, IRecyclerViewScrollListener {
    /**
     * Set only in initComponentHostView; until then, every method that needs it returns early or
     * defers to the base.
     */
    private var recyclerView: UniRecyclerView? = null
    private val adapter = Adapter()
    /**
     * One batch of adds and removes costs a single notifyDataSetChanged.
     */
    private var itemsChanged = false
    /**
     * Read by scrollTo at call time, so it must be set before scrollTop or scrollLeft for those to
     * animate.
     */
    private var scrollWithAnimation = false

    override fun initComponentHostView(context: Context): ViewGroup {
        val recycler = UniRecyclerView(context)
        recycler.recyclerId = id
        recycler.orientation = (componentData as ScrollerComponentData).getScrollOrientation()
        // Both thresholds default to 50 through value2px, the same default setAttrProperty uses
        // for an unreadable threshold value.
        recycler.upperThreshold = UniUtil.value2px(50).toInt()
        recycler.lowerThreshold = recycler.upperThreshold
        // The recycler asks extent for each position's size in px along the scroll axis.
        recycler.itemExtent = { extent(it) }
        recycler.adapter = adapter
        recycler.addScrollListener(this)
        recycler.setStickyItemsProvider(this)
        recyclerView = recycler
        // The host view is the bounce wrapper around the recycler; getInnerView gives the recycler
        // itself.
        return BounceSmartScrollerView(context, recycler, this)
    }

    override fun getInnerView(): View? = recyclerView

    /** Items are placed by the adapter; here their views are only made. */
    override fun createChildViewAt(child: IComponent) {
        // Lazy items get no views here; bindRow creates them when their row is first bound.
        if (!child.componentData.lazy) {
            child.createComponentHostView()
        }
    }

    /** Items join in document order (sections flattened), whatever order their create tasks run in. */
    override fun addChildComponent(child: IComponent, anchor: IComponent?) {
        // Index in document order over non-layout-only nodes. Layout-only nodes are walked into
        // but get no index; for example, children A, section{B, C}, D with a layout-only section
        // give A=0, B=1, C=2, D=3.
        val order = HashMap<INode?, Int>()
        fun walk(node: DomNode) {
            node.childNodes.forEach { if ((it as DomNode).isLayoutOnly) walk(it) else order[it] = order.size }
        }
        (componentData.node as? DomNode)?.let { walk(it) }
        // -1 when the child's node is not found under this list; then the caller's anchor is kept.
        val at = order[child.componentData.node] ?: -1
        // Anchors before the first current child with a higher index, or null if none is higher:
        // adding C (2) to [A (0), D (3)] anchors at D.
        super.addChildComponent(child, if (at < 0) anchor else mChildren.firstOrNull { (order[it.componentData.node] ?: -1) > at })
        itemsChanged = true
    }

    override fun removeChildComponent(child: IComponent) {
        super.removeChildComponent(child)
        itemsChanged = true
    }

    override fun onRenderFinish() {
        super.onRenderFinish()
        // The flag is cleared before notifying.
        if (itemsChanged) {
            itemsChanged = false
            // Positions of adds and removes are not tracked, so the whole data set is refreshed.
            adapter.notifyDataSetChanged()
        }
    }

    override fun updateComponentLayout(left: Int, top: Int, width: Int, height: Int) {
        super.updateComponentLayout(left, top, width, height)
        val recycler = recyclerView ?: return
        val data = componentData
        // The node lays the items out without its padding (originIgnorePadding): the recycler pads them.
        recycler.setPadding(
            data.getPadding(FlexNodeStyle.Edge.EDGE_LEFT).roundToInt(), data.getPadding(FlexNodeStyle.Edge.EDGE_TOP).roundToInt(),
            data.getPadding(FlexNodeStyle.Edge.EDGE_RIGHT).roundToInt(), data.getPadding(FlexNodeStyle.Edge.EDGE_BOTTOM).roundToInt()
        )
        val orientation = (data as ScrollerComponentData).getScrollOrientation()
        // The orientation is written only when it differs from the recycler's current one.
        if (recycler.orientation != orientation) {
            recycler.orientation = orientation
        }
    }

    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        // Before the recycler exists, every key, the scroll keys included, goes to the base.
        val recycler = recyclerView ?: return super.setAttrProperty(key, value)
        // scrollTop keeps the current horizontal offset and scrollLeft the current vertical one;
        // scrollTo then uses only the axis of the orientation.
        when (key) {
            "scrollTop" -> scrollTo(recycler.computeHorizontalScrollOffset(), UniUtil.value2px(value).toInt())
            "scrollLeft" -> scrollTo(UniUtil.value2px(value).toInt(), recycler.computeVerticalScrollOffset())
            "scrollWithAnimation" -> scrollWithAnimation = UniUtil.getBoolean(value, false)
            "showScrollbar" -> {
                // A missing or unreadable value shows the scrollbars; both axes follow the same
                // flag.
                val show = UniUtil.getBoolean(value, true)
                recycler.isVerticalScrollBarEnabled = show
                recycler.isHorizontalScrollBarEnabled = show
            }
            "upperThreshold" -> recycler.upperThreshold = UniUtil.value2px(value, 50f).toInt()
            "lowerThreshold" -> recycler.lowerThreshold = UniUtil.value2px(value, 50f).toInt()
            "scrollX", "scrollY" -> {}
            else -> return super.setAttrProperty(key, value)
        }
        // Each listed key, including scrollX and scrollY, which change nothing here, is reported
        // as handled.
        return true
    }

    /**
     * Adapter position i is child i in mChildren order.
     */
    private fun item(position: Int): IComponent? = getChildAt(position)

    /**
     * NaN becomes 0 px; other values round to the nearest px, with halves rounded up, so 12.5
     * gives 13 and 12.4 gives 12.
     */
    private fun px(value: Float): Int = if (value.isNaN()) 0 else value.roundToInt()

    /**
     * Sizes an item's row: its laid-out size, and its section's padding as margins. The params
     * object is kept, since the recycler keeps the row's holder in it.
     */
    private fun applyRowParams(row: View, item: IComponent) {
        val data = item.componentData
        val node = data.node as? ListItemNode
        // A row without RecyclerView params gets new zero-size ones.
        val lp = row.layoutParams as? RecyclerView.LayoutParams ?: RecyclerView.LayoutParams(0, 0)
        val size = intArrayOf(px(data.layoutWidth), px(data.layoutHeight), px(node?.listItemOffsetLeft ?: 0f),
            px(node?.listItemOffsetTop ?: 0f), px(node?.listItemOffsetRight ?: 0f), px(node?.listItemOffsetBottom ?: 0f))
        // Returns when the row already holds these params with all six values equal, so repeated
        // layout passes do not call setLayoutParams, which requests a new layout.
        if (row.layoutParams === lp && size.contentEquals(intArrayOf(lp.width, lp.height, lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin))) {
            return
        }
        lp.width = size[0]
        lp.height = size[1]
        lp.setMargins(size[2], size[3], size[4], size[5])
        row.layoutParams = lp
    }

    private fun extent(position: Int): Int {
        // A position with no item has zero extent.
        val data = item(position)?.componentData ?: return 0
        val node = data.node as? ListItemNode
        return if (recyclerView?.orientation == RecyclerView.VERTICAL) {
            // Example, vertical: a height of 100.4 with offsets top 8 and bottom 12 gives 100 + 8
            // + 12 = 120 px.
            px(data.layoutHeight) + px(node?.listItemOffsetTop ?: 0f) + px(node?.listItemOffsetBottom ?: 0f)
        } else {
            px(data.layoutWidth) + px(node?.listItemOffsetLeft ?: 0f) + px(node?.listItemOffsetRight ?: 0f)
        }
    }

    private fun rowOf(item: IComponent): UniStickyProxyView? {
        val view = item.hostView
        // parentContainer, which bindRow sets, is tried first, since a pinned header's view need
        // not sit inside its row.
        return (view as? IStickyHeader)?.parentContainer ?: view?.parent as? UniStickyProxyView
    }

    /** A new frame of an item resizes its row. */
    fun onItemLayoutChanged(item: IComponent) {
        // An item with no bound row is skipped; its row gets params when it is bound.
        rowOf(item)?.let { applyRowParams(it, item) }
    }

    fun onItemTypeChanged(item: IComponent) {
        val index = mChildren.indexOf(item)
        val recycler = recyclerView ?: return
        // RecyclerView throws when notified while it is computing a layout, so the notification is
        // skipped in that case.
        if (index >= 0 && !recycler.isComputingLayout) {
            adapter.notifyItemChanged(index)
        }
    }

    /**
     * True for a header view that the sticky handling currently has attached as pinned.
     */
    private fun isPinned(view: View?): Boolean = (view as? IStickyHeader)?.isAttachSticky == true

    /** Drops the views of a component tree, taking each out of its parent. */
    private fun releaseViews(component: IComponent) {
        // Children are released before the component itself, so each view is out of its parent
        // before its component's view is deleted.
        for (i in 0 until component.childCount) {
            component.getChildAt(i)?.let { releaseViews(it) }
        }
        component.hostView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        component.deleteHostView()
    }

    /** Takes the views that the diff deletes out of the reused tree. */
    private fun detachDeleted(component: IComponent, ids: Set<String>) {
        // The ids come from the delete patches; matching views are only taken out of their parents
        // here, before the patches run.
        if (component.id in ids) {
            component.hostView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        }
        for (i in 0 until component.childCount) {
            component.getChildAt(i)?.let { detachDeleted(it, ids) }
        }
    }

    private fun bindRow(holder: UniRecyclerViewHolder, item: IComponent) {
        val row = holder.proxyView
        applyRowParams(row, item)
        val node = item.componentData.node as? ListItemNode ?: return
        val old = holder.component
        // Same item, with its view already in this row or pinned: only the row params needed
        // refreshing.
        if (old === item && item.hostView?.let { it.parent === row || isPinned(it) } == true) {
            return
        }
        // From its first binding on, the item's node is no longer lazy.
        node.lazy = false
        // When the node asks for its existing views to go, the whole tree is released and rebuilt
        // below.
        if (node.needDeleteExistHostView()) {
            releaseViews(item)
        }
        val view = item.hostView
        // The previous item's view, taken only when that item differs from this one and its view
        // is still in this row.
        val oldView = old?.hostView?.takeIf { old !== item && it.parent === row }
        // Three cases: the item already has a view; the row holds another item's view to patch; or
        // there is nothing to reuse.
        if (view != null) {
            // Shown by another row (or pinned): take it over; that row gets this row's content.
            val otherRow = view.parent as? UniStickyProxyView
            if (otherRow != null) {
                otherRow.removeView(view)
                oldView?.let {
                    row.removeView(it)
                    otherRow.addView(it)
                }
                (otherRow.tag as? UniRecyclerViewHolder)?.component = if (oldView != null) old else null
                row.removeAllViews()
                row.addView(view)
            }
        } else {
            val oldNode = old?.componentData?.node
            if (old != null && oldView != null && oldNode != null) {
                // Patches that turn the old item's node tree into the new one's, reusing the old
                // views.
                val patches = ListItemDiffUtils.diff(oldNode, node)
                val deleted = patches.filter { it.mType == ListItemDiffUtils.Patch.TYPE_DELETE_CHILDREN }
                    .map { (it.mPatch as ListItemDiffUtils.DeletePatch).mId }.toSet()
                // Deleted views leave the old tree first; deleteViews, replaceComponentView and
                // doPatch then run in that order.
                detachDeleted(old, deleted)
                ListItemDiffUtils.deleteViews(proxy, patches)
                ListItemDiffUtils.replaceComponentView(proxy, id, node, patches)
                ListItemDiffUtils.doPatch(proxy, patches)
            } else {
                // With nothing to reuse, the row is cleared and the item's whole subtree is
                // created under this list's id.
                row.removeAllViews()
                proxy.createHostViewRecursive(id, item.id)
            }
            item.hostView?.let {
                // Makes the item's view the only child of this row, wherever it was created.
                if (it.parent !== row) {
                    (it.parent as? ViewGroup)?.removeView(it)
                    row.removeAllViews()
                    row.addView(it)
                }
            }
        }
        // Lets the next bind of this row recognise the same item, or reuse this item's views for
        // another.
        holder.component = item
        (item.hostView as? IStickyHeader)?.let {
            // The sticky header learns its row and the recycler it scrolls with.
            it.parentContainer = row
            it.originalScrollView = recyclerView
        }
    }

    override fun isStickyPosition(pos: Int): Boolean = item(pos) is StickyHeaderComponent

    override fun getStickyItemView(pos: Int): IStickyHeader? = (item(pos) as? StickyHeaderComponent)?.hostView as? IStickyHeader

    private inner class Adapter : RecyclerView.Adapter<UniRecyclerViewHolder>() {
        init {
            // Stable ids let the recycler match rows to items across notifyDataSetChanged.
            setHasStableIds(true)
        }

        override fun getItemCount(): Int = childCount

        override fun getItemId(position: Int): Long {
            val id = item(position)?.id ?: return ListUtils.LIST_NULL_ITEM_ID
            // Numeric ids use their value and others their hash code, so "42" gives 42; a missing
            // item gives LIST_NULL_ITEM_ID.
            return id.toLongOrNull() ?: id.hashCode().toLong()
        }

        override fun getItemViewType(position: Int): Int {
            // Items without a ListItemNode get LIST_NULL_TYPE; the recycler hands rows only
            // between items of the same type.
            return (item(position)?.componentData?.node as? ListItemNode)?.itemViewType ?: ListUtils.LIST_NULL_TYPE
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UniRecyclerViewHolder {
            // Each row is a UniStickyProxyView whose tag points back to its holder; bindRow uses
            // the tag to update another row's holder.
            val holder = UniRecyclerViewHolder(UniStickyProxyView(parent.context))
            holder.proxyView.tag = holder
            return holder
        }

        override fun onBindViewHolder(holder: UniRecyclerViewHolder, position: Int) {
            item(position)?.let { bindRow(holder, it) }
        }
    }

    override fun attachRefreshHeader(refreshHeader: BaseSmartRefreshHeader): Boolean {
        // A refresh header can be attached only when the host is a BaseSmartSwipeLayout; otherwise
        // this returns false.
        return (hostView as? BaseSmartSwipeLayout)?.attachRefreshHeader(refreshHeader) ?: false
    }

    override fun detachRefreshHeader(refreshHeader: BaseSmartRefreshHeader?) {
        (hostView as? BaseSmartSwipeLayout)?.detachRefreshHeader(refreshHeader)
    }

    override fun isRefreshing(): Boolean = (hostView as? BaseSmartSwipeLayout)?.isRefreshing ?: false

    override fun setCustomNestedScroll(isNested: Boolean) {
        recyclerView?.customNestedScroll = isNested
    }

    /** Scrolls to an offset in px; without animation it works before the first layout too. */
    override fun scrollTo(x: Int, y: Int) {
        val recycler = recyclerView ?: return
        val vertical = recycler.orientation == RecyclerView.VERTICAL
        val target = if (vertical) y else x
        // Animation is used only after the first layout, since it scrolls by the difference from
        // the current offset.
        if (scrollWithAnimation && recycler.isLaidOut) {
            val offset = if (vertical) recycler.computeVerticalScrollOffset() else recycler.computeHorizontalScrollOffset()
            if (vertical) recycler.smoothScrollBy(0, target - offset) else recycler.smoothScrollBy(target - offset, 0)
            return
        }
        // Walks the extents to find the item that holds the target. Example: extents 120, 80 and
        // 200 with target 150 stop at position 1 with start 120, giving offset 120 - 150 = -30, so
        // 30 px of item 1 lie above the top. The walk never passes the last item, and with no
        // items it stays at position 0.
        var start = 0
        var position = 0
        while (position < childCount - 1 && start + extent(position) <= target) {
            start += extent(position)
            position++
        }
        (recycler.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, start - target)
    }

    override fun scrollBy(x: Int, y: Int) {
        // Raw px, forwarded without conversion.
        recyclerView?.scrollBy(x, y)
    }

    override fun scrollToTop() {
        scrollTo(0, 0)
    }

    private fun detail(recycler: UniRecyclerView, x: Int, y: Int, dx: Int, dy: Int) = ScrollEventDetail().apply {
        // Every value is converted from px to dip; the scroll width and height come from the
        // recycler.
        deltaX = UniUtil.px2dip(dx)
        deltaY = UniUtil.px2dip(dy)
        scrollLeft = UniUtil.px2dip(x)
        scrollTop = UniUtil.px2dip(y)
        scrollWidth = UniUtil.px2dip(recycler.getScrollWidth())
        scrollHeight = UniUtil.px2dip(recycler.getScrollHeight())
    }

    override fun onScrollChanged(recyclerView: UniRecyclerView, x: Int, y: Int, deltaX: Int, deltaY: Int) {
        if (hasEvent("scroll")) {
            sendEvent("scroll", ScrollEvent("scroll", detail(recyclerView, x, y, deltaX, deltaY)))
        }
    }

    override fun onScrollStopped(recyclerView: UniRecyclerView, x: Int, y: Int) {
        if (hasEvent("scrollend")) {
            // Zero deltas, since scrollend reports only the resting offsets.
            sendEvent("scrollend", ScrollEvent("scrollend", detail(recyclerView, x, y, 0, 0)))
        }
    }

    override fun onScrollToUpper(recyclerView: UniRecyclerView, x: Int, y: Int, direction: String) {
        if (hasEvent("scrolltoupper")) {
            // The direction is passed on exactly as the recycler reports it.
            sendEvent("scrolltoupper", ScrollToUpperEvent("scrolltoupper", ScrollToUpperEventDetail(direction)))
        }
    }

    override fun onScrollToLower(recyclerView: UniRecyclerView, x: Int, y: Int, direction: String) {
        if (hasEvent("scrolltolower")) {
            sendEvent("scrolltolower", ScrollToLowerEvent("scrolltolower", ScrollToLowerEventDetail(direction)))
        }
    }
}
