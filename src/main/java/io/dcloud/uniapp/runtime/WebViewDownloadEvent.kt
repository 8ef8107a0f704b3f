/*
 * A CustomEvent whose detail describes a download that the web view started.
 */
package io.dcloud.uniapp.runtime

class WebViewDownloadEvent(type: String, detail: WebViewDownloadEventDetail) : CustomEvent<WebViewDownloadEventDetail>(type, detail)
