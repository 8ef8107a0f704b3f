/*
 * Payload holding a single mutable error message string for ImageErrorEvent.
 */
package io.dcloud.uniapp.runtime

class ImageErrorEventDetail(
    var errMsg: String
) {}
