package io.dcloud.uniapp.runtime

/**
 * Address of the page the web view started loading.
 */
class WebViewLoadingEventDetail(var src: String)
