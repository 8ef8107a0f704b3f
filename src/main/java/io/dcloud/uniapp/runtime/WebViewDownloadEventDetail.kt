/*
 * Holds the download URL, user agent, content disposition, MIME type and a Long content length.
 */
package io.dcloud.uniapp.runtime

class WebViewDownloadEventDetail(
    var url: String,
    var userAgent: String,
    var contentDisposition: String,
    var mimetype: String,
    var contentLength: Long
)
