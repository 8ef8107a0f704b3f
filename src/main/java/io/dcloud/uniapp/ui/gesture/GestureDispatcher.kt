package io.dcloud.uniapp.ui.gesture

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import io.dcloud.uniapp.runtime.MouseEvent
import io.dcloud.uniapp.runtime.Touch
import io.dcloud.uniapp.runtime.TouchEvent
import io.dcloud.uniapp.ui.component.BasicComponent
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.UTSArray
import kotlin.math.abs

/**
 * Turns the MotionEvents of one host view into DOM touch events and a click (coordinates in dp,
 * client/page relative to the page's render container). Every type is sent once the view is
 * hooked, so an ancestor's listener gets it by bubbling. preventDefault keeps the parents from
 * taking over the gesture and suppresses the click.
 */
class GestureDispatcher(private val component: BasicComponent<*>) : View.OnTouchListener {
    /**
     * This flag is written by preventDefault, which may run on a thread other than the one calling
     * onTouch.
     */
    @Volatile
    private var prevented = false
    private var isClick = false
    private var downX = 0f
    private var downY = 0f
    private var touchSlop = 0

    fun attach(view: View) {
        touchSlop = ViewConfiguration.get(view.context).scaledTouchSlop
        // Receive the whole gesture even when nothing else in the view consumes it.
        view.isClickable = true
        view.setOnTouchListener(this)
    }

    fun preventDefault() {
        prevented = true
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val origin = component.getViewLocation()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Every new gesture starts unprevented and counts as a possible click.
                prevented = false
                isClick = true
                downX = event.rawX
                downY = event.rawY
                sendTouch("touchstart", event, origin, true)
            }
            MotionEvent.ACTION_POINTER_DOWN -> sendTouch("touchstart", event, origin, true)
            MotionEvent.ACTION_MOVE -> {
                // Slop is measured in screen pixels from the down point. Once it is exceeded, the
                // gesture is no longer a click, even if the finger comes back.
                if (abs(event.rawX - downX) > touchSlop || abs(event.rawY - downY) > touchSlop) {
                    isClick = false
                }
                sendTouch("touchmove", event, origin, false)
            }
            MotionEvent.ACTION_POINTER_UP -> sendTouch("touchend", event, origin, true)
            MotionEvent.ACTION_UP -> {
                sendTouch("touchend", event, origin, true)
                if (isClick && !prevented) {
                    // Client coordinates are the page origin plus the view-local point, in dp.
                    // Screen coordinates come from the raw point.
                    val x = UniUtil.px2dip(origin[0] + event.x)
                    val y = UniUtil.px2dip(origin[1] + event.y)
                    component.sendEvent("click", MouseEvent("click", x, y, x, y, x, y, UniUtil.px2dip(event.rawX), UniUtil.px2dip(event.rawY)))
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                isClick = false
                sendTouch("touchcancel", event, origin, false)
            }
        }
        if (prevented) {
            // This is repeated on every event because ViewGroup clears the disallow flag on each
            // ACTION_DOWN.
            v.parent?.requestDisallowInterceptTouchEvent(true)
        }
        // Returning false lets the view's own onTouchEvent run. Being clickable, it consumes the
        // event, so the rest of the gesture still arrives here.
        return false
    }

    /** touches: the pointers still down; changedTouches: the acting pointer, or all of them on move/cancel. */
    private fun sendTouch(type: String, event: MotionEvent, origin: IntArray, single: Boolean) {
        val touches = UTSArray<Touch>()
        val changed = UTSArray<Touch>()
        val lifted = type == "touchend"
        for (i in 0 until event.pointerCount) {
            val touch = toTouch(event, i, origin)
            val acting = i == event.actionIndex
            // On touchend the lifted pointer is left out of touches but still goes into
            // changedTouches.
            if (!(lifted && acting)) {
                touches.add(touch)
            }
            // actionIndex only names the acting pointer for down and up events. Move and cancel
            // pass single = false, so every pointer counts as changed.
            if (!single || acting) {
                changed.add(touch)
            }
        }
        component.sendEvent(type, TouchEvent(this, type, touches, changed))
    }

    private fun toTouch(event: MotionEvent, i: Int, origin: IntArray): Touch {
        return Touch().apply {
            identifier = event.getPointerId(i).toFloat()
            clientX = UniUtil.px2dip(origin[0] + event.getX(i))
            clientY = UniUtil.px2dip(origin[1] + event.getY(i))
            // No scroll offset is added, so page equals client.
            pageX = clientX
            pageY = clientY
            screenX = UniUtil.px2dip(event.getRawX(i))
            screenY = UniUtil.px2dip(event.getRawY(i))
            force = event.getPressure(i)
        }
    }

    companion object {
        /** The DOM events this dispatcher produces. */
        val EVENTS = setOf("click", "touchstart", "touchmove", "touchend", "touchcancel")
    }
}
