/*
 * Event carrying eight Float coordinates as four x/y pairs, with overrides that make every
 * instance cancelable and bubbling by default.
 */
package io.dcloud.uniapp.runtime

class MouseEvent(
    type: String,
    var x: Float,
    var y: Float,
    var clientX: Float,
    var clientY: Float,
    var pageX: Float,
    var pageY: Float,
    var screenX: Float,
    var screenY: Float
) : Event(type) {
    override var cancelable = true
    override var bubbles = true
}
