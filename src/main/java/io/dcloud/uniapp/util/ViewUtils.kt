package io.dcloud.uniapp.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.view.View
import io.dcloud.uniapp.ui.view.border.BorderDrawable

object ViewUtils {

    fun getBorderDrawable(view: View): BorderDrawable? {
        return view.background as? BorderDrawable
    }

    /** Scales the colour's alpha channel by alpha/255. */
    fun multiplyColorAlpha(color: Int, alpha: Int): Int {
        if (alpha == 255) {
            return color
        }
        if (alpha == 0) {
            return color and 0x00FFFFFF
        }
        // alpha + (alpha >> 7) maps 0..255 to 0..256, so >> 8 stands for / 255: colour alpha 200
        // with alpha 128 gives 200 * 129 >> 8 = 100.
        val multiplied = (color ushr 24) * (alpha + (alpha shr 7)) shr 8
        return (multiplied shl 24) or (color and 0x00FFFFFF)
    }

    /** The PixelFormat opacity of a colour. */
    fun getOpacityFromColor(color: Int): Int {
        return when (color ushr 24) {
            255 -> PixelFormat.OPAQUE
            0 -> PixelFormat.TRANSPARENT
            else -> PixelFormat.TRANSLUCENT
        }
    }

    /** Draws the view into a new bitmap of its size; null when it has no size or drawing fails. */
    fun takeScreenshot(view: View): Bitmap? {
        if (view.width <= 0 || view.height <= 0) {
            return null
        }
        return try {
            // The view is drawn at its current layout. Throwable also catches an OutOfMemoryError
            // from a large bitmap.
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        } catch (e: Throwable) {
            null
        }
    }
}
