/*
 * Event subclass that pairs its type with a reassignable InputKeyboardHeightChangeEventDetail
 * payload.
 */
package io.dcloud.uniapp.runtime

class InputKeyboardHeightChangeEvent(
    type: String,
    var detail: InputKeyboardHeightChangeEventDetail,
) : Event(type) {}
