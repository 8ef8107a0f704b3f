/*
 * Inspects a touch event's action and returns a flag saying whether the event was handled.
 */
package io.dcloud.uniapp.ui

import android.view.MotionEvent

class TouchDispatcher {
    fun onTouchEvent(event: MotionEvent): Boolean {
        var eventHandled = false
        when(event.action) {
            MotionEvent.ACTION_DOWN -> {

            }
        }
        return eventHandled
    }
}
