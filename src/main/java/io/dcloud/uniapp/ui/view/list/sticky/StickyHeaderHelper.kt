package io.dcloud.uniapp.ui.view.list.sticky

import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.dcloud.uniapp.ui.view.list.UniRecyclerView
import io.dcloud.uniapp.ui.view.sticky.IStickyHeader
import kotlin.math.min

/**
 * Pins the last sticky row whose start has reached its offsetTop (px from the list's start) and
 * shows it there through the host while its row scrolls on. The next sticky row on screen pushes it
 * out, unless the next row's section turns pushPinnedHeader off; then the next one covers it once
 * it reaches its own pin line. An unpinned header goes back into its row (its parentContainer).
 */
class StickyHeaderHelper(
    private val recyclerView: UniRecyclerView,
    private val provider: IStickyItemsProvider,
    private val factory: IStickyHeaderViewFactory,
    private val host: IStickyHeaderHost
) : ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * The header the host shows now. It is compared by identity, so a different header unpins the
     * old one first.
     */
    private var pinned: IStickyHeader? = null

    init {
        // Every global layout of the host runs update again, so pinning follows relayout.
        host.addOnLayoutListener(this)
    }

    override fun onGlobalLayout() {
        update()
    }

    fun update() {
        val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val vertical = lm.orientation == RecyclerView.VERTICAL
        val last = lm.findLastVisibleItemPosition()
        var current = RecyclerView.NO_POSITION
        // Walks back from the last visible row, so the first match is the nearest sticky row at or
        // past its pin line.
        for (pos in last downTo 0) {
            if (!provider.isStickyPosition(pos)) {
                continue
            }
            // Rows above the first visible one have no view: they are past their pin line.
            val row = lm.findViewByPosition(pos)
            // A missing offsetTop counts as 0. With offsetTop 20, a row whose start is 15 is
            // pinned and one at 25 is not.
            if (row == null || start(row, vertical) <= (provider.getStickyItemView(pos)?.offsetTop ?: 0)) {
                current = pos
                break
            }
        }
        val header = if (current == RecyclerView.NO_POSITION) null else provider.getStickyItemView(current)
            ?: factory.getHeaderForPosition(current)?.let { provider.getStickyItemView(current) }
        if (header !== pinned) {
            pinned?.let { unpin(it) }
            pinned = header
        }
        if (header == null) {
            return
        }
        val view = header.stickyView ?: return
        // The size comes from the row's layout params, not the measured view. Other params types
        // skip the attach.
        val lp = header.parentContainer?.layoutParams as? RecyclerView.LayoutParams ?: return
        val size = if (vertical) lp.height else lp.width
        var push = 0
        // Cleared on every pass and set again below only while a push is under way.
        header.pushUpStickyHeader = null
        for (pos in current + 1..last) {
            if (!provider.isStickyPosition(pos)) {
                continue
            }
            // A sticky row with no view ends the search, because rows past it cannot push.
            val row = lm.findViewByPosition(pos) ?: break
            val next = provider.getStickyItemView(pos)
            header.expectPushUpStickyHeader = next
            // A null next header or a section without the flag counts as pushing.
            if (next?.stickySection?.pushPinnedHeader != false) {
                // With offsetTop 0, size 50 and the next row starting at 30, push is -20 and the
                // header is drawn 20 px above its pin line. A start of 80 gives 0.
                push = min(0, start(row, vertical) - (header.offsetTop + size))
                if (push < 0) {
                    header.pushUpStickyHeader = next
                }
            }
            // Only the nearest following sticky row is considered.
            break
        }
        header.isTranslation = push < 0
        header.isAttachSticky = true
        header.stickyTop = header.offsetTop + push
        if (vertical) {
            header.stickyTranslationY = push.toFloat()
            // The cross axis takes padding plus margin, and the main axis takes stickyTop.
            host.attachHeader(view, current, lp.width, lp.height, recyclerView.paddingLeft + lp.leftMargin, header.stickyTop)
        } else {
            header.stickyTranslationX = push.toFloat()
            host.attachHeader(view, current, lp.width, lp.height, header.stickyTop, recyclerView.paddingTop + lp.topMargin)
        }
    }

    private fun start(row: View, vertical: Boolean): Int = if (vertical) row.top else row.left

    private fun unpin(header: IStickyHeader) {
        header.isAttachSticky = false
        header.isTranslation = false
        header.stickyTranslationX = 0f
        header.stickyTranslationY = 0f
        header.pushUpStickyHeader = null
        val view = header.stickyView ?: return
        // A destroyed header has already left the overlay; it does not go back into a row.
        val attached = view.parent != null
        // Detached before being re-added, because a view can have only one parent.
        recyclerView.detachHeader(view)
        if (attached) {
            header.parentContainer?.addView(view)
        }
    }
}
