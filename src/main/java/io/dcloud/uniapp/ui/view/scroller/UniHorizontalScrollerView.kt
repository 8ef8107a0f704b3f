/*
 * A HorizontalScrollView that feeds the shared helper. Touch events reach the helper before normal
 * dispatch, and each scroll change passes the scroll range, which is the content width minus the
 * view's width.
 */
package io.dcloud.uniapp.ui.view.scroller

import android.content.Context
import android.view.MotionEvent
import android.widget.HorizontalScrollView

/**
 * Horizontal scroller of scroll-view.
 */
class UniHorizontalScrollerView(context: Context) : HorizontalScrollView(context), IScrollerView {
    internal val helper = ScrollEdgeHelper(this, false)

    override fun getScrollHeight(): Int = height

    /**
     * Without a child, the view's own width is used, which makes the scroll range 0.
     */
    override fun getScrollWidth(): Int = getChildAt(0)?.width ?: width

    override fun addScrollViewListener(listener: IScrollerView.ScrollViewListener) {
        helper.listeners.add(listener)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        helper.onTouch(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        helper.onScrollChanged(l, t, oldl, oldt, getScrollWidth() - width)
    }
}
