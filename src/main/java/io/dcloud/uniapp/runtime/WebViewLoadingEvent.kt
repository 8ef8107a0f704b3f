/*
 * A CustomEvent whose detail is a WebViewLoadingEventDetail.
 */
package io.dcloud.uniapp.runtime

class WebViewLoadingEvent(type: String, detail: WebViewLoadingEventDetail) : CustomEvent<WebViewLoadingEventDetail>(type, detail)
