/*
 * Event subclass that pairs its type with a reassignable ImageLoadEventDetail payload.
 */
package io.dcloud.uniapp.runtime

class ImageLoadEvent(type: String, var detail: ImageLoadEventDetail) : Event(type) {}
