/*
 * Renders a text run from the value attribute, which RichTextNodeManager fills from a node's text.
 * It adds underline or strike-through on top of the base styles.
 */
package io.dcloud.uniapp.ui.view.rich_text.node

import android.os.Build
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.text.style.UnderlineSpan

/**
 * <span></span> 标签
 */
class SpanNode : BaseRichTextNode() {

    override fun updateSpan(builder: SpannableStringBuilder) {
        super.updateSpan(builder)
        if (mStyles.isEmpty()) {
            return
        }
        // Only "underline" and "line-through" add a span; any other decoration value is ignored.
        mStyles["textDecoration"]?.let { decoration ->
            if (decoration == "underline") {
                builder.setSpan(UnderlineSpan(), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else if (decoration == "line-through") {
                builder.setSpan(StrikethroughSpan(), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    override fun toString(): String {
        mAttrs["value"]?.also {
            var value = it.toString()
            // Decoding runs only when one of these entities appears. The whole value then goes
            // through Html.fromHtml, so other entities and any tags in it are interpreted as well.
            if (value.contains("&nbsp;") || value.contains("&ensp;") || value.contains("&emsp;") || value.contains("&thinsp;") || value.contains("&zwnj;") || value.contains("&zwj;")) {
                value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString()
                } else {
                    @Suppress("DEPRECATION")
                    Html.fromHtml(value).toString()
                }
            }
            return value
        }
        return ""
    }

    override fun isInternalNode(): Boolean {
        return true
    }
}
