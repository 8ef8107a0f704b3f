/*
 * Builds the lazy refresher child's whole view subtree once, at construction, and puts the root's
 * host view into this header. build recurses depth first and then sets each component's frame from
 * its componentData. The header's height follows the root's layout height.
 */
package io.dcloud.uniapp.ui.component.refresh

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniapp.ui.component.BasicContainerComponent
import io.dcloud.uniapp.ui.component.BasicScrollContaierComponent
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.view.refresh.core.BaseSmartRefreshHeader
import kotlin.math.roundToInt

/**
 * Hosts the slot="refresher" child. That child and its subtree are lazy, so their views are built
 * here from the stored frames.
 */
class CustomRefreshHeader(context: Context, private val child: IComponent, component: BasicScrollContaierComponent<*>) :
    BaseSmartRefreshHeader(context, component) {

    init {
        build(child)?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            addView(view)
        }
    }

    private fun build(c: IComponent): View? {
        c.createComponentHostView()
        c.bindData()
        c.renderFinish = true
        val group = (c as? BasicContainerComponent<*>)?.getRealView()
        for (i in 0 until c.childCount) {
            val view = c.getChildAt(i)?.let { build(it) }
            // A child view that already sits in some parent is left where it is.
            if (group != null && view != null && view.parent == null) {
                group.addView(view)
            }
        }
        val d = c.componentData
        // The root sits at the header's origin, while descendants keep the positions stored in
        // their frames.
        val left = if (c === child) 0 else d.layoutX.roundToInt()
        val top = if (c === child) 0 else d.layoutY.roundToInt()
        // Sizes come from rounded edges, so neighbours meet without gaps: x 10.4 and width 10.4
        // give 21 − 10 = 11.
        c.updateComponentLayout(left, top, (d.layoutX + d.layoutWidth).roundToInt() - d.layoutX.roundToInt(),
            (d.layoutY + d.layoutHeight).roundToInt() - d.layoutY.roundToInt())
        return c.hostView
    }

    override fun getHeaderHeight(): Int = child.componentData.layoutHeight.roundToInt()
}
