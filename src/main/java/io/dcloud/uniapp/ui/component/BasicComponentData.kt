/*
 * Component data that holds its node only weakly, so a component does not keep the node alive.
 * Every read degrades once the node is gone: maps become empty, edges 0 and flags false. The
 * layout values are written only through setLayoutSize, or by subclasses through the protected
 * setters. Nested scroll calls are forwarded only when the node is a ScrollerNode.
 */
package io.dcloud.uniapp.ui.component

import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.dom.node.DomNode
import io.dcloud.uniapp.dom.node.ScrollerNode
import io.dcloud.uniapp.runtime.INode
import java.lang.ref.WeakReference
import kotlin.jvm.functions.Function2

/**
 * Component data backed by a weak reference to the node; attrs and styles are the node's
 * componentAttrs/componentStyle, padding and border come from its flex node.
 */
open class BasicComponentData(override val id: String, node: INode) : IComponentData {
    /**
     * Weak reference: node may become null at any time after the DOM drops it.
     */
    private val nodeRef = WeakReference(node)

    override val node: INode?
        get() = nodeRef.get()

    private val domNode: DomNode?
        get() = nodeRef.get() as? DomNode

    override val lazy: Boolean
        get() = node?.lazy ?: false

    /**
     * All four layout values stay at 0 until setLayoutSize is called.
     */
    override var layoutX = 0f
        protected set
    override var layoutY = 0f
        protected set
    override var layoutWidth = 0f
        protected set
    override var layoutHeight = 0f
        protected set

    override fun setLayoutSize(x: Float, y: Float, w: Float, h: Float) {
        layoutX = x
        layoutY = y
        layoutWidth = w
        layoutHeight = h
    }

    override fun getAttrsMap(): Map<String, Any?> = domNode?.componentAttrs ?: emptyMap()

    override fun getStylesMap(): Map<String, Any?> = domNode?.componentStyle ?: emptyMap()

    override fun getEvents(): Set<String> = domNode?.events ?: emptySet()

    /**
     * A NaN value, meaning the flex node has no value, reads as 0f, so callers can add edges
     * without a NaN check; getBorder works the same way.
     */
    override fun getPadding(edge: FlexNodeStyle.Edge): Float = domNode?.getPadding(edge)?.takeIf { !it.isNaN() } ?: 0f

    override fun getBorder(edge: FlexNodeStyle.Edge): Float = domNode?.getBorder(edge)?.takeIf { !it.isNaN() } ?: 0f

    override fun startNestedScroll(id: String, isTouch: Boolean): Boolean {
        // Returns false, and so starts no nested scroll, when the node is not a scroller or is
        // gone.
        return (node as? ScrollerNode)?.startNestedScroll(id, isTouch) ?: false
    }

    /**
     * Adapts the callback to the node's lambda; the callback is never invoked when the node is not
     * a scroller.
     */
    override fun nestedPreScroll(dx: Int, dy: Int, isTouch: Boolean, callback: Function2<in Int, in Int, Unit>) {
        (node as? ScrollerNode)?.nestedPreScroll(dx, dy, isTouch) { x, y -> callback.invoke(x, y) }
    }

    override fun stopNestedScroll(isTouch: Boolean) {
        (node as? ScrollerNode)?.stopNestedScroll(isTouch)
    }
}
