/*
 * Event subclass that pairs its type with a reassignable ScrollEventDetail payload.
 */
package io.dcloud.uniapp.runtime

class ScrollEvent(type: String, var detail: ScrollEventDetail) :
    Event(type) {}
