/*
 * Holds one span with its character range, so the span can be attached to a SpannableStringBuilder
 * after all of the text has been appended.
 */
package io.dcloud.uniapp.ui.view.text

import android.text.Spannable
import android.text.SpannableStringBuilder
import io.dcloud.uniapp.util.LogUtils

class SpanOperation(val start: Int, val end: Int, val what: Any) {
    fun execute(sb: SpannableStringBuilder) {
        val flag = if (start == 0) {
            // 从开头起的 span 同时包含前后插入的文字
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        } else {
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        }
        // A range outside the builder makes setSpan throw. The error is only logged, and that span
        // is skipped.
        try {
            sb.setSpan(what, start, end, flag)
        } catch (e: Exception) {
            LogUtils.e("TextNode", "setSpan exception msg: " + e.message)
        }
    }
}
