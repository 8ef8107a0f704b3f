/*
 * A CustomEvent whose detail is a WebViewErrorEventDetail error.
 */
package io.dcloud.uniapp.runtime

class WebViewErrorEvent(type: String, detail: WebViewErrorEventDetail) : CustomEvent<WebViewErrorEventDetail>(type, detail)
