package io.dcloud.uniapp.ui.view.image

import android.content.Context
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.GenericDraweeView

/**
 * Host view of image: a Fresco DraweeView whose scale type follows the image `mode`.
 */
class UniImageView(context: Context) : GenericDraweeView(context) {

    fun setMode(mode: String?) {
        // widthFix and heightFix scale like aspectFit: the whole image fits inside the box with
        // its aspect kept. aspectFill covers the box and crops the excess.
        hierarchy.actualImageScaleType = when (mode) {
            "aspectFit", "widthFix", "heightFix" -> ScalingUtils.ScaleType.FIT_CENTER
            "aspectFill" -> ScalingUtils.ScaleType.CENTER_CROP
            // The modes below keep the image unscaled and place it in the box.
            "top" -> CustomScaleType(0.5f, 0f, 1f)
            "bottom" -> CustomScaleType(0.5f, 1f, 1f)
            "center" -> CustomScaleType(0.5f, 0.5f, 1f)
            "left" -> CustomScaleType(0f, 0.5f, 1f)
            "right" -> CustomScaleType(1f, 0.5f, 1f)
            "top left" -> CustomScaleType(0f, 0f, 1f)
            "top right" -> CustomScaleType(1f, 0f, 1f)
            "bottom left" -> CustomScaleType(0f, 1f, 1f)
            "bottom right" -> CustomScaleType(1f, 1f, 1f)
            // scaleToFill, the default
            else -> ScalingUtils.ScaleType.FIT_XY
        }
    }
}
