/*
 * Holds one touch point's client, page and screen coordinates, all starting at zero, with force
 * null until set.
 */
package io.dcloud.uniapp.runtime

class Touch {
    var clientX = 0f
    var clientY = 0f
    var pageX = 0f
    var pageY = 0f
    var screenX = 0f
    var screenY = 0f
    var identifier = 0f
    var force: Float? = null
}
