/*
 * Holds the styles, attributes and child nodes shared by every node type and turns them into a
 * Spannable. parseNode must run first to fill the three collections from the converted JSON.
 * toSpan then writes toString() followed by each child's span, and updateSpan lays style spans
 * over the full length, so a parent's styles also cover its children. Each subclass overrides
 * toString and isInternalNode, and overrides updateSpan by calling super first.
 */
package io.dcloud.uniapp.ui.view.rich_text.node

import android.graphics.Color
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.util.ArrayMap
import io.dcloud.uniapp.ui.view.rich_text.RichTextNodeManager
import io.dcloud.uniapp.ui.view.text.span.TextLineHeightSpan
import io.dcloud.uniapp.ui.view.text.span.TextStyleSpan
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniStyleUtil
import io.dcloud.uniapp.util.UniUtil
import org.json.JSONObject

/**
 * 基础节点，支持 style
 *
 */
abstract class BaseRichTextNode : IRichTextNode {

    protected val mStyles by lazy(LazyThreadSafetyMode.NONE) { ArrayMap<String, Any?>() }

    protected val mAttrs by lazy(LazyThreadSafetyMode.NONE) { ArrayMap<String, Any?>() }

    private val mChildren by lazy(LazyThreadSafetyMode.NONE) { arrayListOf<IRichTextNode>() }

    fun parseNode(node: JSONObject) {
        if (node.has(IRichTextNode.STYLE)) {
            val styleObj = node.getJSONObject(IRichTextNode.STYLE)
            val keys = styleObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                mStyles[key] = styleObj[key]
            }
        }
        if (node.has(IRichTextNode.ATTR)) {
            val attrObj = node.getJSONObject(IRichTextNode.ATTR)
            val keys = attrObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                mAttrs[key] = attrObj[key]
            }
        }
        if (node.has(IRichTextNode.CHILDREN)) {
            val children = node.getJSONArray(IRichTextNode.CHILDREN)
            for (i in 0 until children.length()) {
                val obj = children.getJSONObject(i)
                val type = obj.optString(IRichTextNode.TYPE)
                // Children are built through RichTextNodeManager.createNode, so a child of an
                // unknown type is skipped.
                RichTextNodeManager.createNode(type, obj)?.also { mChildren.add(it) }
            }
        }
    }

    override fun updateSpan(builder: SpannableStringBuilder) {
        // With no styles at all, no span is set, not even TextStyleSpan. Otherwise TextStyleSpan
        // is always added.
        if (mStyles.isEmpty()) {
            return
        }
        val spans = arrayListOf<Any>(
            TextStyleSpan(UniStyleUtil.getFontStyle(mStyles), UniStyleUtil.getFontWeight(mStyles), UniStyleUtil.getFontFamily(mStyles))
        )
        // Keys are in camel case as produced by RichTextNodeManager.convertCSS, so "font-size" in
        // the source arrives here as fontSize.
        mStyles["fontSize"]?.also { value ->
            spans.add(AbsoluteSizeSpan(UniUtil.value2px(value, 16f).toInt()))
        }
        mStyles["lineHeight"]?.also { value ->
            spans.add(TextLineHeightSpan(UniUtil.value2px(value)))
        }
        mStyles["backgroundColor"]?.also { value ->
            spans.add(BackgroundColorSpan(ResourceUtils.getColor(value.toString(), Color.TRANSPARENT)))
        }
        mStyles["color"]?.also { value ->
            spans.add(ForegroundColorSpan(ResourceUtils.getColor(value.toString(), Color.BLACK)))
        }
        mStyles["textAlign"]?.also { value ->
            val alignment = when {
                (value == "left") -> Layout.Alignment.ALIGN_NORMAL
                (value == "center") -> Layout.Alignment.ALIGN_CENTER
                (value == "right") -> Layout.Alignment.ALIGN_OPPOSITE
                else -> Layout.Alignment.ALIGN_NORMAL
            }
            spans.add(AlignmentSpan.Standard(alignment))
        }
        // Every span covers 0 to the current length, which already includes the children appended
        // in toSpan.
        spans.forEach { span ->
            builder.setSpan(span, 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    override fun toSpan(): Spannable {
        val builder = SpannableStringBuilder().apply {
            append(this@BaseRichTextNode.toString())
        }
        // Children are appended only for internal nodes. ImgNode returns false, so any children it
        // parsed are never rendered.
        if (isInternalNode()) {
            // 支持子节点
            if (mChildren.isNotEmpty()) {
                for (child in mChildren) {
                    // Appending a child's Spannable carries over the spans the child set on its
                    // own builder.
                    builder.append(child.toSpan())
                }
            }
        }
        updateSpan(builder)
        return builder
    }
}
