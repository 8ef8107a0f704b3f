/*
 * Gives scroll-view and list-view components the node's orientation and sticky flag, reading them
 * only from a live ScrollerNode and otherwise defaulting to vertical and false.
 */
package io.dcloud.uniapp.ui.component

import androidx.recyclerview.widget.RecyclerView

import io.dcloud.uniapp.dom.node.ScrollerNode
import io.dcloud.uniapp.runtime.INode

class ScrollerComponentData(id: String, node: INode): BasicComponentData(id, node) {

    fun getScrollOrientation(): Int {
        val node = node
        if (node != null && node is ScrollerNode && !node.isDestroy()) {
            return node.orientation
        }
        return RecyclerView.VERTICAL
    }

    fun getShouldSticky(): Boolean {
        val node = node
        if (node != null && node is ScrollerNode && !node.isDestroy()) {
            return node.shouldSticky
        }
        return false
    }
}
