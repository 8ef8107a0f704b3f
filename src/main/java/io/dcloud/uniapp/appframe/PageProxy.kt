package io.dcloud.uniapp.appframe

import android.content.Context

import io.dcloud.uniapp.appframe.ui.RenderContainer
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.ui.component.IComponent

import kotlin.math.roundToInt

/**
 * The page as its components see it: the context for their views, the render root, frame events,
 * and id-based access to the page's components (used by lists that reuse views).
 */
class PageProxy(val pageNode: PageNode) {
    var renderContainerView: RenderContainer? = null

    private val frameViewEventListeners = mutableListOf<FrameViewEventListener>()

    /** The page's activity once it has one, else the app context. */
    fun getContext(): Context {
        // The activity is preferred, so views get its theme; the app context is used until the
        // page has an activity.
        return pageNode.page.pageActivity ?: pageNode.page.app.context
    }

    private var shown = false

    /** A listener added after the page was shown (a component made later) hears it at once. */
    fun addFrameViewEventListener(listener: FrameViewEventListener) {
        frameViewEventListeners.add(listener)
        if (shown) {
            listener.onShowAnimationEnd()
        }
    }

    /** Called by the page frame when the page has been shown. */
    fun onShowAnimationEnd() {
        shown = true
        // Iterates a copy, because a listener may add another during dispatch, and the new one is
        // called at once since shown is already true.
        frameViewEventListeners.toList().forEach { it.onShowAnimationEnd() }
    }

    private fun component(id: String): IComponent? {
        // Null when the page has no component with this id; the update methods below then do
        // nothing.
        return pageNode.domManager.renderManager.getComponentById(pageNode.pageId, id)
    }

    fun deleteChildHostView(id: String) {
        pageNode.domManager.renderManager.deleteChildHostView(component(id))
    }

    fun replaceComponentView(oldId: String, newId: String) {
        pageNode.domManager.renderManager.replaceComponentView(component(oldId), component(newId))
    }

    fun createHostViewRecursive(parentId: String, childId: String) {
        pageNode.domManager.renderManager.createHostViewRecursive(component(parentId), component(childId))
    }

    fun updateComponentStyles(id: String, styles: Map<String, Any>) {
        component(id)?.updateComponentStyles(styles)
    }

    fun updateComponentAttrs(id: String, attrs: Map<String, Any>) {
        component(id)?.updateComponentAttrs(attrs)
    }

    /** Rounds both edges and takes the size between them, as UniRenderManager.updateLayout does. */
    fun updateLayout(id: String, x: Float, y: Float, width: Float, height: Float) {
        val left = x.roundToInt()
        val top = y.roundToInt()
        // For x = 10.4 and width = 20.4, left is 10 and the right edge rounds 30.8 to 31, giving
        // width 21, so neighbours share edges without gaps or overlap.
        component(id)?.updateComponentLayout(left, top, (x + width).roundToInt() - left, (y + height).roundToInt() - top)
    }

    fun updateExtra(id: String, extra: Any) {
        component(id)?.updateExtra(extra)
    }

    interface FrameViewEventListener {
        fun onShowAnimationEnd()
    }
}
