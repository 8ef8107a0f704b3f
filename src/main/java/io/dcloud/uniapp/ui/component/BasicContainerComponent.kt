package io.dcloud.uniapp.ui.component

import android.view.View
import android.view.ViewGroup
import io.dcloud.uniapp.appframe.PageProxy

/**
 * A component whose host view holds the views of its child components, in component order.
 */
abstract class BasicContainerComponent<T : ViewGroup>(proxy: PageProxy, componentData: IComponentData) :
    BasicComponent<T>(proxy, componentData), IContainerComponent {

    /** The group that child views go into; the host view unless it wraps an inner container. */
    open fun getRealView(): ViewGroup? = hostView

    override fun createChildViewAt(child: IComponent) {
        // Nothing happens until the container view exists.
        val container = getRealView() ?: return
        // Lazy children are created on demand by their list; hostToParent=false ones are placed elsewhere.
        if (child.componentData.lazy || child.componentData.getStylesMap()["hostToParent"] == false) {
            return
        }
        child.createComponentHostView()
        val childView = child.hostView ?: return
        // Already in this container, so its position is kept.
        if (childView.parent === container) {
            return
        }
        (childView.parent as? ViewGroup)?.removeView(childView)
        // Counts only earlier siblings whose views are already in this container, so skipped
        // siblings cannot push the index past the end. Example: for [a, b(lazy), c], c goes to
        // index 1.
        var index = 0
        for (c in mChildren) {
            if (c === child) {
                break
            }
            if (c.hostView?.parent === container) {
                index++
            }
        }
        addChildView(container, childView, index)
    }

    protected open fun addChildView(container: ViewGroup, childView: View, index: Int) {
        container.addView(childView, index)
    }
}
