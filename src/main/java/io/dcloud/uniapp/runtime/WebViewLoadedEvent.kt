/*
 * A CustomEvent whose detail is a WebViewLoadedEventDetail.
 */
package io.dcloud.uniapp.runtime

class WebViewLoadedEvent(type: String, detail: WebViewLoadedEventDetail) : CustomEvent<WebViewLoadedEventDetail>(type, detail)
