package io.dcloud.uniapp.dom.flexbox

import kotlin.math.abs

/** Engine-wide defaults; UniDomManager sets defaultDirection from the app config. */
object FlexBoxConfig {
    var defaultDirection = FlexCSSDirection.COLUMN
    val defaultFlexDirection get() = defaultDirection
    val defaultWrap = FlexWrap.NOWRAP

    /** Device px of a border-width that cannot be read; set to thin at start. */
    var defaultBorderWidth = 1f
    const val BORDER_WIDTH_THIN = "1px"
    const val BORDER_WIDTH_MEDIUM = "3px"
    const val BORDER_WIDTH_THICK = "5px"
}

object FlexConstants {
    /**
     * NaN is the engine's only undefined marker, so a real length is never NaN.
     */
    fun isUndefined(v: Float) = v.isNaN()
}

object FloatUtil {
    /** Two NaNs are equal; otherwise the values may differ by less than 1e-4. */
    fun floatsEqual(a: Float, b: Float): Boolean =
        if (a.isNaN() || b.isNaN()) a.isNaN() && b.isNaN() else abs(a - b) < 1e-4f
}

/** Packs a measured width and height into one Long (width in the high 32 bits). */
object FlexOutput {
    fun make(width: Float, height: Float): Long =
        (width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xFFFFFFFFL)

    fun make(width: Int, height: Int) = make(width.toFloat(), height.toFloat())
    fun getWidth(measureOutput: Long) = Float.fromBits((measureOutput shr 32).toInt())
    /**
     * toInt keeps only the low 32 bits, which hold the height.
     */
    fun getHeight(measureOutput: Long) = Float.fromBits(measureOutput.toInt())
}
