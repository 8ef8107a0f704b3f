/*
 * Builds a UniWebView and wires each of its listeners to an event that is dispatched only when a
 * listener for that type exists. When created with an Activity context, it registers
 * application-wide lifecycle callbacks that forward only that activity's transitions to the view.
 * The callbacks are unregistered on activity destruction or component destruction, whichever comes
 * first; stopLifecycle clears the field, so the second call does nothing. Setting src resolves it,
 * maps asset URLs and loads the result. Navigation and script methods act on the current host view
 * and do nothing without one.
 */
package io.dcloud.uniapp.ui.component

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.alibaba.fastjson.JSON
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.appframe.adapter.UriAdapter
import io.dcloud.uniapp.runtime.Event
import io.dcloud.uniapp.runtime.WebViewDownloadEvent
import io.dcloud.uniapp.runtime.WebViewDownloadEventDetail
import io.dcloud.uniapp.runtime.WebViewErrorEvent
import io.dcloud.uniapp.runtime.WebViewErrorEventDetail
import io.dcloud.uniapp.runtime.WebViewLoadedEvent
import io.dcloud.uniapp.runtime.WebViewLoadedEventDetail
import io.dcloud.uniapp.runtime.WebViewLoadingEvent
import io.dcloud.uniapp.runtime.WebViewLoadingEventDetail
import io.dcloud.uniapp.runtime.WebViewMessageEvent
import io.dcloud.uniapp.runtime.WebViewMessageEventDetail
import io.dcloud.uniapp.ui.view.webview.UniWebView
import io.dcloud.uniapp.util.UniUtil

/**
 * Shows `src` in a WebView and sends its loading, load, error, message and download events. The
 * node's back/forward/reload/stop/evalJS run here on the UI queue. The view follows its activity's
 * start/resume/pause/stop/destroy.
 */
open class WebViewComponent(proxy: PageProxy, componentData: IComponentData) :
    BasicComponent<UniWebView>(proxy, componentData) {

    /**
     * The registered callbacks, kept so they can be unregistered; null when none are registered.
     */
    private var lifecycle: Application.ActivityLifecycleCallbacks? = null

    override fun initComponentHostView(context: Context): UniWebView {
        val view = UniWebView(context)
        view.setOnLoadingListener { url ->
            send("loading", WebViewLoadingEvent("loading", WebViewLoadingEventDetail(url)))
        }
        view.setOnLoadedListener { url ->
            send("load", WebViewLoadedEvent("load", WebViewLoadedEventDetail(url)))
        }
        view.setOnErrorListener { code, msg ->
            send("error", WebViewErrorEvent("error", WebViewErrorEventDetail("web-view", code, msg)))
        }
        // The listener's second argument is ignored.
        view.setOnMessageListener { msg, _ ->
            // A message that is not a JSON object arrives as null data.
            val data = runCatching { JSON.parseObject(msg) }.getOrNull()
            send("message", WebViewMessageEvent("message", WebViewMessageEventDetail(data)))
        }
        view.setOnDownloadListener { url, user, content, mime, size ->
            send("download", WebViewDownloadEvent("download", WebViewDownloadEventDetail(url, user ?: "", content ?: "", mime ?: "", size)))
        }
        (context as? Activity)?.let { listenLifecycle(it, view) }
        return view
    }

    private fun send(type: String, event: Event) {
        // The event is built by the caller either way; only its dispatch is skipped when nobody
        // listens.
        if (hasEvent(type)) {
            sendEvent(type, event)
        }
    }

    private fun listenLifecycle(activity: Activity, view: UniWebView) {
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) {}
            // Application callbacks fire for every activity, so each one checks identity against
            // the activity the view was created in.
            override fun onActivityStarted(a: Activity) { if (a === activity) view.onStart() }
            override fun onActivityResumed(a: Activity) { if (a === activity) view.onResume() }
            override fun onActivityPaused(a: Activity) { if (a === activity) view.onPause() }
            override fun onActivityStopped(a: Activity) { if (a === activity) view.onStop() }
            override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {
                if (a === activity) {
                    // Unregistered before the view is destroyed, so no later callback reaches a
                    // destroyed view.
                    stopLifecycle()
                    view.onDestroy()
                }
            }
        }
        lifecycle = callbacks
        activity.application.registerActivityLifecycleCallbacks(callbacks)
    }

    private fun stopLifecycle() {
        // Unregisters on the application reached through the proxy's context, the same
        // process-wide Application the callbacks were registered on.
        lifecycle?.let { (proxy.getContext().applicationContext as Application).unregisterActivityLifecycleCallbacks(it) }
        lifecycle = null
    }

    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        if (key != "src") {
            return super.setAttrProperty(key, value)
        }
        val src = UniUtil.getString(value)
        // A null or empty src loads nothing and keeps the current page, yet still returns true, so
        // the base never sees the key.
        if (!src.isNullOrEmpty()) {
            // App files resolve to assets, which the WebView reads through file:///android_asset/.
            val url = ImageComponent.resolveUri(proxy, UriAdapter.WEB, src).toString()
            hostView?.loadUrl(url.replace("asset:///", "file:///android_asset/"))
        }
        return true
    }

    fun back() {
        hostView?.goBack()
    }

    fun forward() {
        hostView?.goForward()
    }

    fun reload() {
        hostView?.reload()
    }

    fun stop() {
        hostView?.stopLoading()
    }

    fun evalJS(js: String) {
        // The null callback means the script's return value is discarded.
        hostView?.evaluateJavascript(js, null)
    }

    override fun destroy() {
        // Held in a local so that onDestroy reaches the same view whatever super.destroy does to
        // hostView.
        val view = hostView
        // Lifecycle forwarding stops before teardown, so an activity event arriving during destroy
        // cannot reach the view.
        stopLifecycle()
        // Out of the view tree first, then torn down.
        super.destroy()
        view?.onDestroy()
    }
}
