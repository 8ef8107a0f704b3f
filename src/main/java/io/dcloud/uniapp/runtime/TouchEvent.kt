/*
 * A touch event that bubbles and can be cancelled by default, and carries both touch lists.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.ui.gesture.GestureDispatcher
import io.dcloud.uts.UTSArray

class TouchEvent(
    private val gesture: GestureDispatcher?, type: String,
    val touches: UTSArray<Touch>,
    val changedTouches: UTSArray<Touch>
) : Event(type) {
    override var cancelable: Boolean = true
    override var bubbles: Boolean = true
    /**
     * Forwards the call to the gesture dispatcher and does nothing when no dispatcher was given.
     */
    override fun preventDefault() {
        gesture?.preventDefault()
    }
}
