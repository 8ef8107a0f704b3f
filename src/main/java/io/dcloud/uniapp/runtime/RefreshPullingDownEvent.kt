/*
 * Event subclass with the same mutable dy, Int pullingDistance and viewHeight fields as
 * LoadingPullingUpEvent.
 */
package io.dcloud.uniapp.runtime

class RefreshPullingDownEvent(
    type: String,
    var dy: Float,
    var pullingDistance: Int,
    var viewHeight: Float
) : Event(type) {}
