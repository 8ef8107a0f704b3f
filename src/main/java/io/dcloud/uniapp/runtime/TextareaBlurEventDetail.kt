/*
 * Holds the textarea's text value and integer cursor position when it loses focus.
 */
package io.dcloud.uniapp.runtime

class TextareaBlurEventDetail(
    var value: String,
    var cursor: Int
)
