/*
 * Event subclass with a mutable Float dy and viewHeight and an Int pullingDistance.
 */
package io.dcloud.uniapp.runtime

class LoadingPullingUpEvent(
    type: String,
    var dy: Float,
    var pullingDistance: Int,
    var viewHeight: Float
) : Event(type) {}
