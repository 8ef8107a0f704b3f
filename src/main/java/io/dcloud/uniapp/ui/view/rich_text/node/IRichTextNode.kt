package io.dcloud.uniapp.ui.view.rich_text.node

import android.text.Spannable
import android.text.SpannableStringBuilder

/**
 * 富文本节点（一个节点一个 span）
 * 当前仅支持部分标签（img、a、span）
 *
 */
interface IRichTextNode {

    /**
     * 返回对应的 Span（要求将 toString() 转成 spannable）
     */
    fun toSpan(): Spannable

    /**
     * 更新属性对应的 Span
     */
    fun updateSpan(builder: SpannableStringBuilder)

    /**
     * 是否是可以包含子标签的内部节点
     *
     * @return true，是
     */
    fun isInternalNode(): Boolean

    /**
     * These TYPE_* values are written under TYPE by RichTextNodeManager. The "img" tag maps to
     * "image".
     */
    companion object {
        /**
         * span 类型
         */
        const val TYPE_SPAN = "span"

        /**
         * image 类型
         */
        const val TYPE_IMG = "image"

        /**
         * a 类型
         */
        const val TYPE_A = "a"

        /**
         * Keys of the intermediate JSON built by RichTextNodeManager. Note "attr" here, while the
         * input nodes use "attrs".
         */
        const val ATTR = "attr"

        const val STYLE = "style"

        const val TYPE = "type"

        const val CHILDREN = "children"

        const val HREF = "href"

        const val SRC = "src"

        const val REF = "ref"

        const val ITEM_CLICK = "itemclick"
    }
}
