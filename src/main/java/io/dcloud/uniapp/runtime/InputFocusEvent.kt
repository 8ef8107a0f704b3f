/*
 * Event subclass that carries a reassignable InputFocusEventDetail with its type.
 */
package io.dcloud.uniapp.runtime

class InputFocusEvent(type: String, var detail: InputFocusEventDetail) :
    Event(type) {}
