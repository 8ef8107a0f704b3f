/*
 * List item node for a sticky header. It always reports itself as sticky, takes offsetTop and
 * padding from attributes, and ignores style updates. When its native view is created and
 * implements IStickyHeader, the node keeps that view and passes it the current stickySection.
 * destroy drops both references.
 */
package io.dcloud.uniapp.dom.node

import android.view.View
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.dom.node.list.ListItemNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.ui.view.sticky.IStickyHeader
import io.dcloud.uniapp.ui.view.sticky.IStickySection
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf

class StickyHeaderNode(data: INodeData, pageNode: PageNode) : ListItemNode(data, pageNode) {

    private var offset_top: Int = 0

    override val offsetTop: Int get() {
        return offset_top
    }

    var stickyHeaderView: IStickyHeader? = null
    var stickySection: IStickySection? = null
    /**
     * Ordered top, right, bottom, left, matching the setPadding calls below.
     */
    var padding = utsArrayOf<Number>(
        0.0, 0.0, 0.0, 0.0
    )

    /**
     * Only offsetTop, headerId and padding are handled here; any other key returns false without
     * reaching the base class.
     */
    override fun setAttrProp(key: String, value: Any?, componentProps: MutableMap<String, Any?>?): Boolean {
        when (key) {
            "offsetTop" -> {
                offset_top = UniUtil.getInt(value)
                componentProps?.set(key, value)
                return true
            }

            "headerId" -> {
                componentProps?.set(key, value)
                return true
            }

            "padding" -> {
                (value as? UTSArray<Number>)?.also {
                    // Each entry is converted to px before being set on its flex edge; a value
                    // that isn't a UTSArray is ignored, yet the key still returns true.
                    padding = it
                    this.setPadding(FlexNodeStyle.Edge.EDGE_TOP, UniUtil.value2px(padding[0]))
                    this.setPadding(FlexNodeStyle.Edge.EDGE_RIGHT, UniUtil.value2px(padding[1]))
                    this.setPadding(FlexNodeStyle.Edge.EDGE_BOTTOM, UniUtil.value2px(padding[2]))
                    this.setPadding(FlexNodeStyle.Edge.EDGE_LEFT, UniUtil.value2px(padding[3]))
                }
                return true
            }
        }

        return false
    }

    override fun updateStyle(style: Map<String, Any?>) {
        //不处理style
    }

    override val itemViewType: Int get() {
        return hashCode()
    }

    override fun shouldSticky(): Boolean {
        return true
    }

    override fun destroy() {
        super.destroy()
        stickyHeaderView = null
        stickySection = null
    }

    override fun onComponentViewCreated(hostView: View) {
        super.onComponentViewCreated(hostView)
        if (hostView is IStickyHeader) {
            stickyHeaderView = hostView
            // stickySection must already be assigned when the view is created for the view to
            // receive it here.
            hostView.stickySection = stickySection
        }
    }
}
