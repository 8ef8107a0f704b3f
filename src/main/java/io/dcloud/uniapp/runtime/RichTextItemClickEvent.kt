/*
 * Event subclass that carries a reassignable RichTextItemClickEventDetail payload with its type.
 */
package io.dcloud.uniapp.runtime

class RichTextItemClickEvent(type: String, var detail: RichTextItemClickEventDetail) :
    Event(type) {}
