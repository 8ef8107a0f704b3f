/*
 * Event subclass that carries a reassignable ScrollToLowerEventDetail alongside its type.
 */
package io.dcloud.uniapp.runtime

class ScrollToLowerEvent(type: String, var detail: ScrollToLowerEventDetail) : Event(type) {}
