/*
 * Serializes rich-text nodes into an HTML string and records the pixel size of each image that has
 * both dimensions. parseNodes walks the array recursively and shares one imgInfo map across all
 * levels. Text and attribute values are escaped through the two private helpers.
 */
package io.dcloud.uniapp.ui.view.rich_text

import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

/**
 * 解析 richText 富文本内容节点
 *
 */
object RichTextNodeParseHelper {

    /**
     * 解析 richText nodes 内容，转换成 html 格式的富文本并收集其中包含的图片信息
     *
     * @param nodes 富文本节点
     * @param imgInfo 富文本中的图片信息
     */
    @Suppress("UNCHECKED_CAST")
    fun parseNodes(nodes: UTSArray<*>, imgInfo: MutableMap<String, Pair<Int, Int>>): StringBuilder {
        val sb = StringBuilder()
        (nodes as UTSArray<UTSJSONObject>).forEach { itemObj ->
            val node = itemObj.getJSON("__v_raw") ?: itemObj
            // The node is read from its __v_raw entry when that entry is present, otherwise from
            // the item itself.
            var name = node.get("name")
            // A node without a name is plain text. It is emitted as a span with no attributes or
            // children.
            if (name == null) {
                // 文本标签
                sb.append("<span>")
                    .append(escapeText(node.getString("text", "")))
                    .append("</span>")
                return@forEach
            }
            // 元素标签
            sb.append("<").append(name)
            val attrs = node.getJSON("attrs")
            // Only style, href and src are copied into the tag; every other attribute is dropped.
            if (attrs != null) {
                // style 标签
                attrs.getString("style")?.also { style ->
                    sb.append(" style=\"").append(escapeAttr(style)).append("\"")
                }
                // href 标签
                attrs.getString("href")?.also { href ->
                    sb.append(" href=\"").append(escapeAttr(href)).append("\"")
                }
                // src 图片地址
                attrs.getString("src")?.also { src ->
                    sb.append(" src=\"").append(escapeAttr(src)).append("\"")
                    // 图像宽高
                    val width = UniUtil.value2px(attrs.getString("width")).toInt()
                    val height = UniUtil.value2px(attrs.getString("height")).toInt()
                    // The size is recorded only when both values are positive. It is keyed by src,
                    // so a later image with the same src overwrites an earlier entry.
                    if (width > 0 && height > 0) {
                        imgInfo[src] = Pair(width, height)
                    }
                }
            }
            sb.append(">")
            // 遍历
            node.getArray("children")?.also { children ->
                sb.append(parseNodes(children, imgInfo))
            }
            sb.append("</").append(name).append(">")
        }
        return sb
    }

    private fun escapeText(value: String): String {
        return value.replace("<", "&lt;").replace(">", "&gt;")
    }

    private fun escapeAttr(value: String): String {
        return escapeText(value).replace("\"", "&quot;")
    }
}
