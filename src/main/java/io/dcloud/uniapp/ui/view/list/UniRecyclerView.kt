/*
 * A LinearLayoutManager, vertical by default and without item animations, lays out the rows, and
 * orientation reads and writes it. When itemExtent is set, main-axis scroll offset and range are
 * summed from row sizes instead of RecyclerView's estimates, and the upper and lower checks use
 * those sums. Pinned sticky headers live in the view overlay and are placed through the
 * IStickyHeaderHost methods. dispatchTouchEvent routes a gesture that starts on a header to that
 * header.
 */
package io.dcloud.uniapp.ui.view.list

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.dcloud.uniapp.ui.view.list.sticky.IStickyHeaderHost
import io.dcloud.uniapp.ui.view.list.sticky.IStickyItemsProvider
import io.dcloud.uniapp.ui.view.list.sticky.StickyHeaderHelper
import io.dcloud.uniapp.ui.view.list.sticky.StickyViewFactory

/**
 * The list-view's recycler: a linear list whose rows the adapter binds on demand. It reports
 * scroll, stop and reaching either end to its IRecyclerViewScrollListeners, and shows pinned
 * sticky headers in its overlay (touches on them go to the header).
 */
class UniRecyclerView(context: Context) : RecyclerView(context), IListView, IStickyHeaderHost {
    var customNestedScroll = false
    var recyclerId = ""

    /** Main-axis size of the row at an adapter position, margins included; makes offsets exact. */
    var itemExtent: ((Int) -> Int)? = null

    /** Distances in px from the start and from the end that count as reaching upper and lower. */
    var upperThreshold = 0
    var lowerThreshold = 0

    /**
     * Listeners are called in the order they were added. Each dispatch iterates a copy, so a
     * callback may add listeners without disturbing the loop.
     */
    private val scrollListeners = mutableListOf<IRecyclerViewScrollListener>()
    /**
     * Headers currently in the overlay, in attach order; when several overlap a touch point, the
     * last one wins.
     */
    private val pinnedHeaders = mutableListOf<View>()
    /**
     * The pinned header handling the current gesture, or null when the list itself handles it.
     */
    private var touchTarget: View? = null
    private var stickyHelper: StickyHeaderHelper? = null

    init {
        layoutManager = LinearLayoutManager(context, VERTICAL, false)
        itemAnimator = null
    }

    /**
     * Both accessors cast the layout manager, so replacing it with a non-linear one makes them
     * throw.
     */
    var orientation: Int
        get() = (layoutManager as LinearLayoutManager).orientation
        set(value) {
            (layoutManager as LinearLayoutManager).orientation = value
        }

    private val isVertical: Boolean
        get() = orientation == VERTICAL

    fun addScrollListener(listener: IRecyclerViewScrollListener) {
        scrollListeners.add(listener)
    }

    /** Pins the sticky rows that the provider names. */
    fun setStickyItemsProvider(provider: IStickyItemsProvider) {
        // Only the first provider is used, and later calls are ignored.
        if (stickyHelper == null) {
            stickyHelper = StickyHeaderHelper(this, provider, StickyViewFactory(this), this)
        }
    }

    /** A row for a position that has none on screen: a new holder bound to it outside the recycler. */
    @Suppress("UNCHECKED_CAST")
    fun getViewHolderForPosition(pos: Int): ViewHolder? {
        val adapter = adapter as? Adapter<ViewHolder> ?: return null
        // Positions at or past the item count give null.
        if (pos >= adapter.itemCount) {
            return null
        }
        // The holder is created and bound directly through the adapter, so it is not attached to
        // this list or recycled by it.
        return adapter.createViewHolder(this, adapter.getItemViewType(pos)).also { adapter.bindViewHolder(it, pos) }
    }

    /**
     * Adds the start padding and the extents of every row before the first attached child, then
     * subtracts where that child's margin box starts. Example: first child at position 3, extents
     * of 100 each, padding 0, top −20, margin 0 gives 300 − (−20) = 320. An empty list gives 0.
     */
    private fun scrollOffset(extent: (Int) -> Int): Int {
        val first = getChildAt(0) ?: return 0
        val pos = getChildAdapterPosition(first)
        var offset = if (isVertical) paddingTop else paddingLeft
        for (i in 0 until pos) {
            offset += extent(i)
        }
        val lp = first.layoutParams as LayoutParams
        return offset - if (isVertical) first.top - lp.topMargin else first.left - lp.leftMargin
    }

    /**
     * Adds both paddings and every row's extent, calling extent once per row on each call; without
     * an adapter only the paddings count.
     */
    private fun scrollRange(extent: (Int) -> Int): Int {
        var range = if (isVertical) paddingTop + paddingBottom else paddingLeft + paddingRight
        for (i in 0 until (adapter?.itemCount ?: 0)) {
            range += extent(i)
        }
        return range
    }

    /**
     * Exact sums apply only along the main axis with itemExtent set; the other axis keeps
     * RecyclerView's estimate.
     */
    override fun computeVerticalScrollOffset(): Int {
        val extent = itemExtent
        return if (extent != null && isVertical) scrollOffset(extent) else super.computeVerticalScrollOffset()
    }

    override fun computeVerticalScrollRange(): Int {
        val extent = itemExtent
        return if (extent != null && isVertical) scrollRange(extent) else super.computeVerticalScrollRange()
    }

    override fun computeVerticalScrollExtent(): Int {
        // With exact sizes, the visible extent is the view's full height, padding included, to
        // match the range above.
        return if (itemExtent != null && isVertical) height else super.computeVerticalScrollExtent()
    }

    override fun computeHorizontalScrollOffset(): Int {
        val extent = itemExtent
        return if (extent != null && !isVertical) scrollOffset(extent) else super.computeHorizontalScrollOffset()
    }

    override fun computeHorizontalScrollRange(): Int {
        val extent = itemExtent
        return if (extent != null && !isVertical) scrollRange(extent) else super.computeHorizontalScrollRange()
    }

    override fun computeHorizontalScrollExtent(): Int {
        return if (itemExtent != null && !isVertical) width else super.computeHorizontalScrollExtent()
    }

    /**
     * Along the main axis this is the scroll range; across it, the view's own size.
     */
    override fun getScrollHeight(): Int = if (isVertical) computeVerticalScrollRange() else height

    override fun getScrollWidth(): Int = if (isVertical) width else computeHorizontalScrollRange()

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        // Sticky headers are repositioned on every call, including the (0, 0) calls that return
        // early below.
        stickyHelper?.update()
        // (0, 0) comes after a layout that changed the visible range, not from scrolling.
        if (dx == 0 && dy == 0) {
            return
        }
        val x = computeHorizontalScrollOffset()
        val y = computeVerticalScrollOffset()
        scrollListeners.toList().forEach { it.onScrollChanged(this, x, y, dx, dy) }
        val offset = if (isVertical) y else x
        val delta = if (isVertical) dy else dx
        // Reaching an end fires once, when the offset enters its threshold zone.
        if (delta < 0 && offset <= upperThreshold && offset - delta > upperThreshold) {
            scrollListeners.toList().forEach { it.onScrollToUpper(this, x, y, if (isVertical) "top" else "left") }
        }
        // The lower zone starts lowerThreshold before the largest offset, which is the range minus
        // the view's size. For example, range 2000, height 800 and threshold 100 give 1100.
        val lower = if (isVertical) {
            computeVerticalScrollRange() - height - lowerThreshold
        } else {
            computeHorizontalScrollRange() - width - lowerThreshold
        }
        // The lower event fires only on a forward scroll that crosses into the zone.
        if (delta > 0 && offset >= lower && offset - delta < lower) {
            scrollListeners.toList().forEach { it.onScrollToLower(this, x, y, if (isVertical) "bottom" else "right") }
        }
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        // Only the idle state reports a stop, with the offsets measured at that moment.
        if (state == SCROLL_STATE_IDLE) {
            val x = computeHorizontalScrollOffset()
            val y = computeVerticalScrollOffset()
            scrollListeners.toList().forEach { it.onScrollStopped(this, x, y) }
        }
    }

    override fun attachHeader(header: View, tag: Int, width: Int, height: Int, offsetX: Int, offsetY: Int) {
        // A header is added when it is not tracked or has lost its parent. Removing it first keeps
        // one entry per header, and on every call it is then measured and laid out at the given
        // size in this view's coordinates.
        if (header.parent == null || !pinnedHeaders.contains(header)) {
            pinnedHeaders.remove(header)
            overlay.add(header)
            pinnedHeaders.add(header)
        }
        header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        header.layout(offsetX, offsetY, offsetX + width, offsetY + height)
    }

    /** Takes a pinned header out of the overlay. */
    fun detachHeader(header: View) {
        // Only a tracked header is removed from the overlay.
        if (pinnedHeaders.remove(header)) {
            overlay.remove(header)
        }
    }

    override fun addOnLayoutListener(listener: ViewTreeObserver.OnGlobalLayoutListener) {
        viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    override fun removeOnLayoutListener(listener: ViewTreeObserver.OnGlobalLayoutListener) {
        viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // On down, the last attached header still in the overlay whose bounds contain the
            // point takes the gesture, checked in this view's coordinates.
            touchTarget = pinnedHeaders.lastOrNull {
                it.parent != null && ev.x >= it.left && ev.x < it.right && ev.y >= it.top && ev.y < it.bottom
            }
        }
        val target = touchTarget ?: return super.dispatchTouchEvent(ev)
        // A shifted copy goes to the header, so the original event stays unchanged if the list has
        // to handle it after all.
        val event = MotionEvent.obtain(ev)
        event.offsetLocation(-target.left.toFloat(), -target.top.toFloat())
        val handled = target.dispatchTouchEvent(event)
        event.recycle()
        // A pinned header that takes no touches lets the gesture scroll the list.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && !handled) {
            touchTarget = null
            return super.dispatchTouchEvent(ev)
        }
        // The header keeps the gesture until up or cancel, and every event it receives is reported
        // as handled.
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            touchTarget = null
        }
        return true
    }
}
