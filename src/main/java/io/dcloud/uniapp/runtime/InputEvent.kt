/*
 * Event subclass that holds its type and a reassignable InputEventDetail payload.
 */
package io.dcloud.uniapp.runtime

class InputEvent(type: String, var detail: InputEventDetail) : Event(type) {}
