/*
 * Keeps the last text Layout and passes it to the UniTextView together with the content offset,
 * which is the left and top padding plus border. The layout arrives through updateExtra, or at
 * bind time from the node's textExtra if none came yet. updateExtra, bindData and each new frame
 * all reapply it.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import android.text.Layout
import android.view.View
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.runtime.ITextNode
import io.dcloud.uniapp.ui.view.text.UniTextView

/**
 * text: shows the Layout its node prepared (received through updateExtra). Nested text nodes get a
 * TextComponent too but never a view.
 */
class TextComponent(proxy: PageProxy, componentData: IComponentData) : BasicComponent<View>(proxy, componentData) {
    private var layout: Layout? = null

    override fun initComponentHostView(context: Context): View = UniTextView(context)

    override fun updateExtra(extra: Any?) {
        if (extra is Layout) {
            layout = extra
            applyLayout()
        }
    }

    override fun bindData() {
        super.bindData()
        // A layout already received through updateExtra wins over the one stored on the node.
        if (layout == null) {
            layout = (componentData.node as? ITextNode)?.textExtra as? Layout
        }
        applyLayout()
    }

    override fun updateComponentLayout(left: Int, top: Int, width: Int, height: Int) {
        super.updateComponentLayout(left, top, width, height)
        applyLayout()
    }

    private fun applyLayout() {
        // Without a UniTextView host nothing is applied, but the layout is still kept for later.
        val view = hostView as? UniTextView ?: return
        val data = componentData
        view.contentLeft = data.getPadding(FlexNodeStyle.Edge.EDGE_LEFT) + data.getBorder(FlexNodeStyle.Edge.EDGE_LEFT)
        view.contentTop = data.getPadding(FlexNodeStyle.Edge.EDGE_TOP) + data.getBorder(FlexNodeStyle.Edge.EDGE_TOP)
        view.textLayout = layout
    }
}
