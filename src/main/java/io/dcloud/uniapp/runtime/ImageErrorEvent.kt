/*
 * Event subclass that pairs its type with a reassignable ImageErrorEventDetail payload.
 */
package io.dcloud.uniapp.runtime

class ImageErrorEvent(type: String, var detail: ImageErrorEventDetail) : Event(type) {}
