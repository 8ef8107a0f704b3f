/*
 * Declares the uri-rewriting contract that UniUriAdapter implements; the companion holds string
 * labels for resource types.
 */
package io.dcloud.uniapp.appframe.adapter

import android.net.Uri

abstract class UriAdapter {

    abstract fun rewrite(bundleURL: String?, type: String?, uri: Uri): Uri

    companion object {
        val REQUEST = "request"
        val IMAGE = "image"
        val FONT = "font"
        val VIDEO = "video"
        val LINK = "link"
        val BUNDLE = "bundle"
        val WEB = "web"
        val FILE = "file"
        val OTHERS = "others"
    }
}
