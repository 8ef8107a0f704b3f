/*
 * Payload with a no-argument constructor and six mutable Float fields, each starting at 0.0f.
 */
package io.dcloud.uniapp.runtime

class ScrollEventDetail {
    var deltaX: Float = 0.0f
    var deltaY: Float = 0.0f
    var scrollHeight: Float = 0.0f
    var scrollLeft: Float = 0.0f
    var scrollTop: Float = 0.0f
    var scrollWidth: Float = 0.0f
}
