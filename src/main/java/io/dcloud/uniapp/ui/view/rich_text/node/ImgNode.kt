/*
 * Renders an image as one placeholder character. That character carries an ImgSpan sized in pixels
 * and an ItemClickSpan holding the ref and src.
 */
package io.dcloud.uniapp.ui.view.rich_text.node

import android.text.SpannableStringBuilder
import android.text.Spanned
import io.dcloud.uniapp.ui.view.rich_text.span.ImgSpan
import io.dcloud.uniapp.ui.view.rich_text.span.ItemClickSpan
import io.dcloud.uniapp.util.UniUtil

/**
 * <img> 标签
 */
class ImgNode : BaseRichTextNode() {

    override fun updateSpan(builder: SpannableStringBuilder) {
        super.updateSpan(builder)
        if (mAttrs.isEmpty()) {
            return
        }
        mAttrs[IRichTextNode.SRC]?.let { src ->
            (mStyles["width"] ?: mAttrs["width"]).let {// 优先使用样式定义的宽
                // Width and height from the styles take precedence over the attributes. If either
                // converts to 0, the ImgSpan is skipped, but the click span is still set.
                val w = UniUtil.value2px(it);
                (mStyles["height"] ?: mAttrs["height"]).let {// 优先使用样式定义的高
                    val h = UniUtil.value2px(it);
                    if (w != 0f && h != 0f) {
                        builder.setSpan(ImgSpan(w.toInt(), h.toInt(), src.toString()), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
            builder.setSpan(ItemClickSpan(mAttrs[IRichTextNode.REF] as? String, src as? String), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

    }

    override fun isInternalNode(): Boolean {
        return false
    }

    /**
     * One invisible character gives the spans a range of length 1 to cover.
     */
    override fun toString(): String {
        // 非有效的文本字符串
        return "\uFEFF";
    }
}
