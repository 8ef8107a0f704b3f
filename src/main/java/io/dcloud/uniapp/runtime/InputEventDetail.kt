/*
 * Mutable value, cursor and keyCode payload, which is not a UTSObject, unlike the blur and confirm
 * details.
 */
package io.dcloud.uniapp.runtime

class InputEventDetail(
    var value: String,
    var cursor: Int,
    var keyCode: Int
) {}
