/*
 * Turns a list of rich-text nodes into one SpannableStringBuilder. The list can be given as a JSON
 * string, a JSONArray or a List. parseNodesInternal first rewrites each node, recursively, into
 * the shape the node classes read: type, attr, style and children. parseNodes then builds an
 * IRichTextNode for each top-level entry through createNode and appends their spans in order. The
 * node classes call createNode again for their own children, so both levels use the same type
 * mapping.
 */
package io.dcloud.uniapp.ui.view.rich_text

import android.text.SpannableStringBuilder
import io.dcloud.uniapp.ui.view.rich_text.node.ANode
import io.dcloud.uniapp.ui.view.rich_text.node.IRichTextNode
import io.dcloud.uniapp.ui.view.rich_text.node.ImgNode
import io.dcloud.uniapp.ui.view.rich_text.node.SpanNode
import io.dcloud.uts.JSON
import org.json.JSONArray
import org.json.JSONObject

object RichTextNodeManager {

    fun parseNodes(nodes: Any?): SpannableStringBuilder? {
        // Only a null input returns null. Input of any other unsupported type gives an empty
        // builder, because parseNodesInternal then returns null and the loop is skipped.
        nodes ?: return null
        val richTextNodes = arrayListOf<IRichTextNode>()
        parseNodesInternal(nodes, false)?.let { array ->
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i)
                val type = obj.optString(IRichTextNode.TYPE)
                createNode(type, obj)?.let { node ->
                    richTextNodes.add(node)
                }
            }
        }
        val sb = SpannableStringBuilder()
        richTextNodes.forEach {
            sb.append(it.toSpan())
        }
        return sb
    }

    /**
     * Maps a source tag name to a node type. "img" becomes "image" and "a" stays "a". Every other
     * name becomes "span", including the "text" default that nameless text nodes get.
     */
    private fun getNodeType(name: String): String {
        if ("img" == name) {
            return IRichTextNode.TYPE_IMG
        } else if ("a" == name) {
            return IRichTextNode.TYPE_A
        } else {
            return IRichTextNode.TYPE_SPAN
        }
    }

    fun createNode(type: String, node: JSONObject): IRichTextNode? {
        return when (type) {
            "span" -> SpanNode().apply { parseNode(node) }
            "image" -> ImgNode().apply { parseNode(node) }
            "a" -> ANode().apply { parseNode(node) }
            else -> null
        }
    }

    private fun parseNodesInternal(nodes: Any?, childrenNode: Boolean): JSONArray? {
        val children = when (nodes) {
            is String -> {
                JSONArray(nodes)
            }
            is JSONArray -> {
                nodes
            }
            is List<*> -> {
                JSONArray(JSON.stringify(nodes))
            }
            else -> {
                return null
            }
        }
        val nodeArray = JSONArray()
        for (i in 0 until children.length()) {
            val child = children.optJSONObject(i)
            nodeArray.put(parseNodeInternal(child))
            // A newline span goes between top-level siblings only, never after the last one and
            // never among children. Three top-level nodes give five entries: n0, "\n", n1, "\n",
            // n2.
            if ((!childrenNode) && (i != children.length() - 1)) {
                nodeArray.put(parseNodeInternal(JSONObject("""{"text": "\n"}""")))
            }
        }
        return nodeArray
    }

    private fun parseNodeInternal(node: JSONObject): JSONObject {
        val nodeJson = JSONObject()

        val name = node.optString("name", "text")
        nodeJson.put(IRichTextNode.TYPE, getNodeType(name))

        val attrs = JSONObject()

        val text = node.optString("text")
        if (text.isNotEmpty()) {
            attrs.put("value", text)
        }

        val styles = JSONObject()
        val attrsJson = node.optJSONObject("attrs")
        if (attrsJson != null) {
            val keys = attrsJson.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if ("style" != key) {
                    attrs.put(key, attrsJson.opt(key))
                }
            }

            val sts = attrsJson.optString("style")
            // Spaces are removed from the whole style string before splitting. So "font-size:
            // 14px; color:red" gives fontSize=14px and color=red.
            val styleProperties = sts.replace(" ", "").split(";")
            styleProperties.forEach { element ->
                if (element.isNotEmpty()) {
                    val values = element.split(":")
                    styles.put(convertCSS(values.first()), values.last())
                }
            }
        }

        nodeJson.put(IRichTextNode.ATTR, attrs)
        nodeJson.put(IRichTextNode.STYLE, styles)

        nodeJson.put(IRichTextNode.CHILDREN, parseNodesInternal(node.optJSONArray("children"), true))
        return nodeJson
    }

    private fun convertCSS(style: String): String {
        // Converts a dashed CSS name to camel case, which is the form BaseRichTextNode looks keys
        // up in. "background-color" becomes "backgroundColor", and empty pieces are kept as they
        // are.
        return style.split("-").mapIndexed { index, s ->
            if ((index == 0) || s.isEmpty()) s else s[0].uppercaseChar().toString() + s.substring(1)
        }.joinToString("")
    }
}
