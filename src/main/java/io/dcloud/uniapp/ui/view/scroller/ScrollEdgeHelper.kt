/*
 * The scroller views feed their touch events and scroll changes into this helper. Each change is
 * passed to every listener along with whether a finger is down. Edge events fire only when a
 * threshold is crossed. One stop runnable is rescheduled on every change, so onScrollStopped fires
 * once, 100 ms after the last change.
 */
package io.dcloud.uniapp.ui.view.scroller

import android.view.MotionEvent
import android.view.ViewGroup
import io.dcloud.uniapp.util.UniUtil

/**
 * The listener side shared by both scroller views: touch state, edge crossing (thresholds in px)
 * and a stop report 100 ms after the last move.
 */
internal class ScrollEdgeHelper(private val view: ViewGroup, private val vertical: Boolean) {
    val listeners = mutableListOf<IScrollerView.ScrollViewListener>()
    var upperThreshold = UniUtil.value2px(50)
    var lowerThreshold = UniUtil.value2px(50)
    private var touching = false
    /**
     * Listeners are iterated over a copy, so one that adds a listener during a callback does not
     * break the loop.
     */
    private val stopped = Runnable { listeners.toList().forEach { it.onScrollStopped(view, view.scrollX, view.scrollY) } }

    fun onTouch(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> touching = true
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> touching = false
        }
    }

    fun onScrollChanged(x: Int, y: Int, oldX: Int, oldY: Int, range: Int) {
        val pos = if (vertical) y else x
        val old = if (vertical) oldY else oldX
        listeners.toList().forEach {
            it.onScrollChanged(view, x, y, oldX, oldY, touching)
            // With a threshold of 50, scrolling from 80 to 40 fires the event, but 40 to 10 does
            // not. For the lower edge with range 1000, it fires when moving from below 950 to 950
            // or beyond.
            if (pos <= upperThreshold && old > upperThreshold) {
                it.onScrollToUpper(view, x, y, if (vertical) "top" else "left")
            }
            if (pos >= range - lowerThreshold && old < range - lowerThreshold) {
                it.onScrollToLower(view, x, y, if (vertical) "bottom" else "right")
            }
        }
        view.removeCallbacks(stopped)
        view.postDelayed(stopped, 100)
    }
}
