/*
 * Applies a typeface built from style, weight and font family to its text range through
 * TypeFaceUtil, which also receives the page id.
 */
package io.dcloud.uniapp.ui.view.text.span

import android.os.Build
import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import androidx.annotation.RequiresApi

import io.dcloud.uniapp.util.TypeFaceUtil

@RequiresApi(Build.VERSION_CODES.KITKAT)
class TextStyleSpan(val style: Int, weight: Int, fontFamily: String?, val pageId: String? = null) : MetricAffectingSpan() {
    val weight: Int
    val fontFamily: String?

    override fun updateDrawState(tp: TextPaint) {
        TypeFaceUtil.apply(tp, style, weight, fontFamily, pageId)
    }

    override fun updateMeasureState(textPaint: TextPaint) {
        // Measuring with the same typeface as drawing keeps line widths and wrapping consistent
        // with the drawn text.
        TypeFaceUtil.apply(textPaint, style, weight, fontFamily, pageId)
    }

    init {
        this.weight = weight
        this.fontFamily = fontFamily
    }
}
