/*
 * Event subclass that carries a reassignable InputConfirmEventDetail alongside its type.
 */
package io.dcloud.uniapp.runtime

class InputConfirmEvent(type: String, var detail: InputConfirmEventDetail) :
    Event(type) {}
