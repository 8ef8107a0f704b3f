/*
 * Image component: `src` is resolved against the current page URL and handed to a loader shared by
 * all images, together with the laid-out size and this component as the listener. `mode` goes
 * straight to the view. onImageFinish turns the loader's result into a "load" or "error" event,
 * and it sends that event only when the node listens for it.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.appframe.adapter.ImageListener
import io.dcloud.uniapp.appframe.adapter.UniImageLoaderAdapter
import io.dcloud.uniapp.appframe.adapter.UniUriAdapter
import io.dcloud.uniapp.appframe.adapter.UriAdapter
import io.dcloud.uniapp.runtime.ImageErrorEvent
import io.dcloud.uniapp.runtime.ImageErrorEventDetail
import io.dcloud.uniapp.runtime.ImageLoadEvent
import io.dcloud.uniapp.runtime.ImageLoadEventDetail
import io.dcloud.uniapp.ui.view.image.UniImageView
import io.dcloud.uniapp.util.UniUtil

/**
 * Loads `src` through Fresco into a DraweeView scaled by `mode`; sends "load" with the image's
 * size or "error" with the reason.
 */
open class ImageComponent(proxy: PageProxy, componentData: IComponentData) :
    BasicComponent<UniImageView>(proxy, componentData), ImageListener {

    override fun initComponentHostView(context: Context): UniImageView = UniImageView(context)

    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        when (key) {
            "src" -> hostView?.let { view ->
                val src = UniUtil.getString(value)
                // A null or empty src skips URI resolution and is passed to the loader as is.
                val url = if (src.isNullOrEmpty()) src else resolveUri(proxy, UriAdapter.IMAGE, src).toString()
                // Decode no larger than the laid-out size (0 before the first layout: full size).
                imageLoader.setImage(url, view, componentData.layoutWidth.toInt(), componentData.layoutHeight.toInt(), this)
            }
            "mode" -> hostView?.setMode(UniUtil.getString(value))
            else -> return super.setAttrProperty(key, value)
        }
        // Both src and mode count as handled even when there is no view yet, so the holder is not
        // consulted for them.
        return true
    }

    /**
     * On success, width and height are read from extra as Int; on failure, a missing errMsg
     * becomes an empty string.
     */
    override fun onImageFinish(url: String?, view: ImageView?, result: Boolean, extra: Map<String, Any?>) {
        if (result) {
            if (hasEvent("load")) {
                sendEvent("load", ImageLoadEvent("load", ImageLoadEventDetail(extra["width"] as Int, extra["height"] as Int)))
            }
        } else if (hasEvent("error")) {
            sendEvent("error", ImageErrorEvent("error", ImageErrorEventDetail(extra["errMsg"] as? String ?: "")))
        }
    }

    companion object {
        /**
         * One loader instance shared by every image component.
         */
        private val imageLoader = UniImageLoaderAdapter()

        /** Resolves a page-relative or app path (e.g. "/static/a.png") against the app's files. */
        fun resolveUri(proxy: PageProxy, type: String, src: String): Uri =
            UniUriAdapter().rewrite(proxy.pageNode.page.pageUrl, type, Uri.parse(src))
    }
}
