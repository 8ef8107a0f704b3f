package io.dcloud.uniapp.ui.view.scroller

import android.view.ViewGroup

/**
 * A scrolling view of scroll-view, with listeners for scroll, stop and reaching an edge.
 */
interface IScrollerView {
    /**
     * Content size in px, not the visible size.
     */
    fun getScrollHeight(): Int

    fun getScrollWidth(): Int

    fun addScrollViewListener(listener: ScrollViewListener)

    interface ScrollViewListener {
        // isTouch is true while a finger is down on the scroller.
        fun onScrollChanged(scrollView: ViewGroup, x: Int, y: Int, oldx: Int, oldy: Int, isTouch: Boolean)

        fun onScrollStopped(scrollView: ViewGroup, x: Int, y: Int)

        /** direction: "bottom" or "right". */
        fun onScrollToLower(scrollView: ViewGroup, x: Int, y: Int, direction: String)

        /** direction: "top" or "left". */
        fun onScrollToUpper(scrollView: ViewGroup, x: Int, y: Int, direction: String)
    }
}
