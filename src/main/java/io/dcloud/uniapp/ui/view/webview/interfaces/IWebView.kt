/*
 * Wraps a web view behind callbacks: setters register listeners for loading, loaded, error,
 * message and download events, alongside User-Agent control and loading a URL.
 */
package io.dcloud.uniapp.ui.view.webview.interfaces

interface IWebView {
    fun setOnLoadingListener(onLoading: (url: String) -> Unit)
    fun setOnLoadedListener(onLoaded: (url: String) -> Unit)
    fun setOnErrorListener(onError: (code: Int, msg: String) -> Unit)
    fun setOnMessageListener(onMessage: (msg: String, action: Int) -> Unit)
    fun setOnDownloadListener(onDownload: (url: String, user: String?, content: String?, mime: String?, size: Long) -> Unit)


    /**
     * @param ua User-Agent
     * @param overwrite 是否替换现有的UA
     */
    fun setUserAgent(ua: String?, overwrite: Boolean)
    fun loadUrl(url: String)

}
