package io.dcloud.uniapp.dom.node.canvas

import io.dcloud.uniapp.dom.node.DomNode
import io.dcloud.uniapp.runtime.DrawableContext

/**
 * Drawing context bound to one node until destroy.
 */
class DrawableCanvas(node: DomNode) : DrawableContext {
    private var node: DomNode? = node

    fun destroy() {
        // After destroy the canvas holds no reference to the node.
        node = null
    }
}
