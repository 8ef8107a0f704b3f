/*
 * Provides a Fresco scale type that scales the image uniformly and places it in the parent rect by
 * fixed fractions of the space left over.
 */
package io.dcloud.uniapp.ui.view.image

import android.graphics.Matrix
import android.graphics.Rect
import com.facebook.drawee.drawable.ScalingUtils

/**
 * 以[scale]整体缩放图片，
 * 并按[dxf]、[dyf]比例分配父区域在x、y方向上的剩余空间。
 * */
class CustomScaleType(private val dxf: Float, private val dyf: Float, private val scale: Float) :
    ScalingUtils.ScaleType {
    override fun getTransform(
        outTransform: Matrix,
        parentRect: Rect,
        childWidth: Int,
        childHeight: Int,
        focusX: Float,
        focusY: Float
    ): Matrix {
        // Example: parent left 0 and width 200, child width 100, scale 1.5 and dxf 0.5 give dx =
        // (200 - 150) * 0.5 = 25, which centres the image horizontally.
        var dx =
            parentRect.left + (parentRect.width() - childWidth * scale) * dxf
        var dy =
            parentRect.top + (parentRect.height() - childHeight * scale) * dyf
        // The translation is applied after the scale, so dx and dy stay in parent pixels and are
        // not scaled themselves.
        outTransform.setScale(scale, scale)
        outTransform.postTranslate(dx, dy)
        return outTransform
    }

}
