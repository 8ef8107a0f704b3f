/*
 * Abstract event with immutable deltas and a touch flag, where subclasses must implement
 * consumed(x, y).
 */
package io.dcloud.uniapp.runtime

abstract class NestedPreScrollEvent(
    type: String,
    val deltaX: Number,
    val deltaY: Number,
    val isTouch: Boolean
) : Event(type) {
    abstract fun consumed(
        x: Number,
        y: Number
    );
}
