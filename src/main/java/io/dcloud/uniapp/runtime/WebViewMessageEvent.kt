/*
 * A CustomEvent whose detail is a WebViewMessageEventDetail.
 */
package io.dcloud.uniapp.runtime

class WebViewMessageEvent(type: String, detail: WebViewMessageEventDetail) : CustomEvent<WebViewMessageEventDetail>(type, detail)
