package io.dcloud.uniapp.runtime

/**
 * Address of the page that finished loading.
 */
class WebViewLoadedEventDetail(var src: String)
