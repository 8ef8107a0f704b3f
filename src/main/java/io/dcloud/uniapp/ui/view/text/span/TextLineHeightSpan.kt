package io.dcloud.uniapp.ui.view.text.span

import android.graphics.Paint
import android.os.Build
import android.text.style.LineHeightSpan
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.KITKAT)
class TextLineHeightSpan(height: Float) : LineHeightSpan {

    /**
     * Rounded up, so a height of 20.3 gives 21 and lines never come out shorter than asked.
     */
    private var mHeight: Int = Math.ceil(height.toDouble()).toInt()

    override fun chooseHeight(text: CharSequence?, start: Int, end: Int, spanstartv: Int, v: Int, fm: Paint.FontMetricsInt?) {
        fm ?: return
        val originHeight = fm.bottom - fm.top
        // Extra space split evenly above and below, e.g. 30 - 20 = 10 moves top and bottom out by
        // 5, with an odd pixel going below; a negative value shrinks the line.
        val extraHeight = this.mHeight - originHeight
        fm.top -= extraHeight / 2
        fm.bottom += extraHeight - extraHeight / 2
        fm.ascent -= extraHeight / 2
        fm.descent += extraHeight - extraHeight / 2
    }

}
