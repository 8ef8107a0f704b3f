/*
 * Sets letter spacing on its text range for both drawing and measuring; a NaN space leaves the
 * paint unchanged.
 */
package io.dcloud.uniapp.ui.view.text.span

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class TextMetricAffectingSpan(var space: Float) : MetricAffectingSpan() {


    override fun updateDrawState(tp: TextPaint?) {


        if (!space.isNaN()) {
            // The pixel space becomes ems, so a space of 4 at textSize 16 gives 0.25.
            tp!!.letterSpacing = space / tp.textSize
        }
    }

    override fun updateMeasureState(textPaint: TextPaint) {


        if (!space.isNaN()) {
            textPaint.letterSpacing = space / textPaint.textSize
        }
    }


}
