package io.dcloud.uniapp.ui.view.rich_text.span

import android.text.style.ClickableSpan
import android.view.View

/**
 * Tap target of an `a` or `img` rich-text node. The component sets [onItemClick] after parsing.
 */
class ItemClickSpan(val ref: String?, val src: String?, val href: String? = null) : ClickableSpan() {

    var onItemClick: ((ref: String?, src: String?, href: String?) -> Unit)? = null

    override fun onClick(widget: View) {
        // A tap before onItemClick is set does nothing. ref, src and href pass through as they
        // are, and any of them may be null.
        onItemClick?.invoke(ref, src, href)
    }
}
