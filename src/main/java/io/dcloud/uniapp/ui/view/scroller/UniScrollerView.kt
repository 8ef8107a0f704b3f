package io.dcloud.uniapp.ui.view.scroller

import android.content.Context
import android.view.MotionEvent
import androidx.core.widget.NestedScrollView

/**
 * Vertical scroller of scroll-view; a nested-scrolling child, so its pull reaches the refresh layout.
 */
class UniScrollerView(context: Context) : NestedScrollView(context), IScrollerView {
    /** Lets the parent scroll-view's listeners take part in this view's nested scroll. */
    var customNestedScroll = false
    /**
     * Empty until the component assigns it.
     */
    var componentId = ""
    internal val helper = ScrollEdgeHelper(this, true)

    /**
     * Height of the content child, or the view's height when there is none.
     */
    override fun getScrollHeight(): Int = getChildAt(0)?.height ?: height

    override fun getScrollWidth(): Int = width

    override fun addScrollViewListener(listener: IScrollerView.ScrollViewListener) {
        helper.listeners.add(listener)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        helper.onTouch(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // With content 2000 and view 800 the range is 1200, so with threshold 50 the lower edge
        // fires on crossing 1150.
        helper.onScrollChanged(l, t, oldl, oldt, getScrollHeight() - height)
    }
}
