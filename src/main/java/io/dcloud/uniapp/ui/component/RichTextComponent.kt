/*
 * Rich text component: `nodes` is parsed into spanned text. Each image span starts loading its
 * resolved src into the view, and each click span gets a callback that sends "itemclick". Text
 * styles are tried before the base box styles. Every frame update also refreshes the content
 * padding.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.widget.TextView
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.appframe.adapter.UriAdapter
import io.dcloud.uniapp.runtime.RichTextItemClickEvent
import io.dcloud.uniapp.runtime.RichTextItemClickEventDetail
import io.dcloud.uniapp.ui.view.rich_text.RichTextNodeManager
import io.dcloud.uniapp.ui.view.rich_text.node.IRichTextNode
import io.dcloud.uniapp.ui.view.rich_text.span.ImgSpan
import io.dcloud.uniapp.ui.view.rich_text.span.ItemClickSpan
import io.dcloud.uniapp.util.UniUtil

/**
 * Shows `nodes` (a JSON string or an array of span/img/a/text nodes) as styled text with images;
 * a tap on an img or a sends "itemclick" with its ref, src and href.
 */
open class RichTextComponent(proxy: PageProxy, componentData: IComponentData) :
    BasicComponent<TextView>(proxy, componentData) {

    override fun initComponentHostView(context: Context): TextView {
        val view = TextView(context)
        // Defaults: 16 converted to px for the size and black text, until styles override them.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, UniUtil.value2px(16))
        view.setTextColor(Color.BLACK)
        view.highlightColor = Color.TRANSPARENT
        // The movement method routes taps to clickable spans; the transparent highlight keeps a
        // pressed span from showing a selection color.
        view.movementMethod = LinkMovementMethod.getInstance()
        return view
    }

    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        // Other keys go to the base, which returns false so that the holder can try them.
        if (key != "nodes") {
            return super.setAttrProperty(key, value)
        }
        // Without a view the nodes are consumed and nothing is shown.
        val view = hostView ?: return true
        val text = RichTextNodeManager.parseNodes(value)
        text?.getSpans(0, text.length, ImgSpan::class.java)?.forEach {
            // Image spans resolve their src the same way the image component does.
            it.load(view, ImageComponent.resolveUri(proxy, UriAdapter.IMAGE, it.src))
        }
        text?.getSpans(0, text.length, ItemClickSpan::class.java)?.forEach {
            // hasEvent is checked at tap time, so a listener added after the nodes were set still
            // receives the event.
            it.onItemClick = { ref, src, href ->
                if (hasEvent(IRichTextNode.ITEM_CLICK)) {
                    sendEvent(IRichTextNode.ITEM_CLICK, RichTextItemClickEvent(IRichTextNode.ITEM_CLICK, RichTextItemClickEventDetail(ref, src, href)))
                }
            }
        }
        // A null parse result clears the text.
        view.text = text
        return true
    }

    override fun setStyleProperty(key: String?, value: Any?): Boolean {
        val view = hostView ?: return false
        // When setTextStyle returns true, the box style handling in the base is skipped.
        return setTextStyle(view, key, value) || super.setStyleProperty(key, value)
    }

    override fun applyFrame(frame: IntArray) {
        super.applyFrame(frame)
        // Padding is recomputed after every frame update.
        hostView?.let { setContentPadding(it, componentData) }
    }
}
