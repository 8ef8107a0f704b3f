/*
 * Represents a link. It applies the base styles, then sets one ItemClickSpan over the whole text,
 * with the ref attribute as id and href as the link. Its own text is empty, so all visible text
 * comes from its children.
 */
package io.dcloud.uniapp.ui.view.rich_text.node

import android.text.SpannableStringBuilder
import android.text.Spanned
import io.dcloud.uniapp.ui.view.rich_text.span.ItemClickSpan

/**
 * <a></a> 标签
 */
class ANode : BaseRichTextNode() {

    override fun updateSpan(builder: SpannableStringBuilder) {
        super.updateSpan(builder)
        if (mAttrs.isEmpty()) {
            return
        }
        mAttrs["href"]?.let { href ->
            val nodeId = mAttrs["ref"] as? String
            builder.setSpan(ItemClickSpan(nodeId, null, href as? String), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    override fun isInternalNode(): Boolean {
        return true
    }

    override fun toString(): String {
        // <a></a> 标签自身不需要 value
        return ""
    }
}
