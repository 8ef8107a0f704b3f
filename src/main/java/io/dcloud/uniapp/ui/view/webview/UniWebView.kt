/*
 * Wraps a WebView with script and DOM storage on, and turns its client callbacks and a script
 * bridge into the listeners set through the IWebView setters. Each setter replaces the stored
 * callback, and events that come before a listener is set are dropped. Activity callbacks map onto
 * the WebView's own pause, resume, destroy and history back.
 */
package io.dcloud.uniapp.ui.view.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import io.dcloud.uniapp.ui.view.webview.interfaces.IWebView
import io.dcloud.uniapp.ui.view.webview.interfaces.IWebViewActivityStateListener

/**
 * Host view of web-view. Pages post messages with `window.__webview_bridge.postMessage(string)`.
 * It follows the page activity through [IWebViewActivityStateListener]: pause, resume, destroy and
 * back (which goes back in the history while there is one).
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class UniWebView(context: Context) : WebView(context), IWebView, IWebViewActivityStateListener {

    /**
     * Nullable fields, so the client in init calls whichever listener is set when the event comes.
     */
    private var onLoading: ((url: String) -> Unit)? = null
    private var onLoaded: ((url: String) -> Unit)? = null
    private var onError: ((code: Int, msg: String) -> Unit)? = null
    private var onMessage: ((msg: String, action: Int) -> Unit)? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                onLoading?.invoke(url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                onLoaded?.invoke(url)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a failed page counts; failed sub-resources are the page's business.
                if (request.isForMainFrame) {
                    onError?.invoke(error.errorCode, error.description.toString())
                }
            }
        }
        addJavascriptInterface(object {
            /** action 0: a message posted by the page. */
            @JavascriptInterface
            fun postMessage(msg: String) {
                // JavascriptInterface methods run on a WebView background thread, so the message
                // is posted to the UI thread before the listener runs.
                post { onMessage?.invoke(msg, 0) }
            }
        }, "__webview_bridge")
    }

    override fun setOnLoadingListener(onLoading: (url: String) -> Unit) {
        this.onLoading = onLoading
    }

    override fun setOnLoadedListener(onLoaded: (url: String) -> Unit) {
        this.onLoaded = onLoaded
    }

    override fun setOnErrorListener(onError: (code: Int, msg: String) -> Unit) {
        this.onError = onError
    }

    override fun setOnMessageListener(onMessage: (msg: String, action: Int) -> Unit) {
        this.onMessage = onMessage
    }

    override fun setOnDownloadListener(onDownload: (url: String, user: String?, content: String?, mime: String?, size: Long) -> Unit) {
        setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            onDownload(url, userAgent, contentDisposition, mimetype, contentLength)
        }
    }

    override fun setUserAgent(ua: String?, overwrite: Boolean) {
        // Without overwrite, ua is appended after a space to the current agent string, so each
        // call adds to it.
        settings.userAgentString = if (overwrite) ua else settings.userAgentString + " " + ua
    }

    /**
     * Returns false when there is no history, leaving the back press to the caller.
     */
    override fun onBackPressed(): Boolean {
        if (!canGoBack()) {
            return false
        }
        goBack()
        return true
    }

    override fun onResume() {
        // super<WebView> picks WebView's onResume over the listener interface's method of the same
        // name.
        super<WebView>.onResume()
    }

    override fun onPause() {
        super<WebView>.onPause()
    }

    override fun onDestroy() {
        // After destroy the WebView must not be used again.
        destroy()
    }
}
