/*
 * Payload of three nullable strings, each of which defaults to null when the caller omits it.
 */
package io.dcloud.uniapp.runtime

class RichTextItemClickEventDetail(
    var ref: String? = null,
    var src: String? = null,
    var href: String? = null,
) {}
