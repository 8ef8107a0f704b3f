/*
 * Holds a float height and the current text value when a textarea gains focus.
 */
package io.dcloud.uniapp.runtime

class TextareaFocusEventDetail(
    var height: Float,
    var value: String
)
