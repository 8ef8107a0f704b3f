/*
 * Checks that a web-view element added to the host document becomes a single UniWebView that loads
 * its src as an asset file URL. It also checks that the WebView client, the JavaScript bridge and
 * the download listener are turned into the node's DOM events, and that node calls reach the
 * WebView. The test fires those callbacks directly on the Robolectric shadow and pumps the host
 * before asserting. Last, it checks that pausing the last controller pauses the WebView.
 */
package io.dcloud.uniapp.ui

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import io.dcloud.uniapp.AppHost
import io.dcloud.uniapp.runtime.IWebViewNode
import io.dcloud.uniapp.runtime.WebViewDownloadEvent
import io.dcloud.uniapp.runtime.WebViewErrorEvent
import io.dcloud.uniapp.runtime.WebViewLoadedEvent
import io.dcloud.uniapp.runtime.WebViewLoadingEvent
import io.dcloud.uniapp.runtime.WebViewMessageEvent
import io.dcloud.uniapp.ui.view.webview.UniWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    @Test
    fun webViewLoadsSrcActsOnNodeCallsAndSendsItsEvents() {
        val host = AppHost().launch()
        val seen = mutableListOf<String>()
        // The node gets a fixed 300px size, its src and all five listeners before it is appended
        // to body, so no event can arrive before a listener is in place.
        val node = host.document.createElement("web-view").apply {
            style.setProperty("width", "300px")
            style.setProperty("height", "300px")
            setAttribute("src", "/hybrid/a.html")
            addEventListener("loading") { e: WebViewLoadingEvent -> seen.add("loading ${e.detail.src}") }
            addEventListener("load") { _: WebViewLoadedEvent -> seen.add("load") }
            addEventListener("error") { e: WebViewErrorEvent -> seen.add("error ${e.detail.errCode} ${e.detail.errMsg}") }
            addEventListener("message") { e: WebViewMessageEvent -> seen.add("message ${e.detail.data}") }
            addEventListener("download") { e: WebViewDownloadEvent -> seen.add("download ${e.detail.url} ${e.detail.contentLength}") }
            host.document.body!!.appendChild(this)
        }
        // The native view is looked up only after layout is notified and the host is pumped;
        // `single()` fails if no UniWebView exists or if more than one does.
        host.document.notifyLayout()
        host.pump()
        val view = host.views().filterIsInstance<UniWebView>().single()
        val web = shadowOf(view)
        // The relative src "/hybrid/a.html" is expected to resolve under the app's www folder in
        // android_asset.
        val url = "file:///android_asset/apps/__UNI__05186D0/www/hybrid/a.html"
        assertEquals(url, web.lastLoadedUrl)
        // What the WebView reports back while and after loading.
        web.webViewClient.onPageStarted(view, url, null)
        web.webViewClient.onPageFinished(view, url)
        web.webViewClient.onReceivedError(view, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        })
        // The bridge object is found by its registered name, and postMessage is invoked
        // reflectively with a JSON string, which the listener should see as detail.data.
        web.getJavascriptInterface("__webview_bridge").let { it.javaClass.getMethod("postMessage", String::class.java).invoke(it, """{"a":1}""") }
        web.downloadListener.onDownloadStart("https://x.cn/f.zip", "ua", "", "application/zip", 9L)
        // Two history entries give the shadow somewhere for back and forward to move.
        listOf(url, "$url#2").forEach(web::pushEntryToHistory)
        (node as IWebViewNode).run { back(); forward(); reload(); evalJS("f()"); stop() }
        host.pump()
        // The message entry comes last, even though the bridge call ran before the download
        // callback, so it reaches its listener after the others.
        assertEquals(listOf("loading $url", "load", "error -2 offline", "download https://x.cn/f.zip 9", "message {\"a\":1}"), seen)
        // Each node call should reach the WebView exactly once.
        assertEquals(listOf(1, 1, 1), listOf(web.goBackInvocations, web.goForwardInvocations, web.reloadInvocations))
        assertEquals("f()", web.lastEvaluatedJavascript)
        host.controllers.last().pause()
        assertTrue(web.wasOnPauseCalled())
    }
}
