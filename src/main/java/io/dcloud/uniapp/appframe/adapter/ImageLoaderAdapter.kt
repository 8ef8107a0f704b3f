package io.dcloud.uniapp.appframe.adapter

import android.net.Uri
import android.widget.ImageView

/**
 * Loads images into views; [setImage] reports the outcome through its listener.
 */
abstract class ImageLoaderAdapter {
    /**
     * The listener, when given, receives the outcome.
     */
    abstract fun setImage(url: String?, view: ImageView?, width: Int, height: Int, listener: ImageListener?)

    /** The image's pixel size, or null when it is not known without loading it. */
    abstract fun getImageSize(url: Uri?): ImageSize?
}

interface ImageListener {
    /** [extra] holds "width" and "height" on success, "errMsg" on failure. */
    fun onImageFinish(url: String?, view: ImageView?, result: Boolean, extra: Map<String, Any?>)
}

/**
 * In pixels.
 */
class ImageSize(val width: Int, val height: Int)
