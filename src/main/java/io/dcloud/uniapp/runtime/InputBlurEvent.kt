/*
 * Event subclass whose InputBlurEventDetail payload can be reassigned after construction.
 */
package io.dcloud.uniapp.runtime

class InputBlurEvent(type: String, var detail: InputBlurEventDetail) :
    Event(type) {}
