package io.dcloud.uniapp.ui.component

import android.content.Context
import android.view.ViewGroup
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.view.UniView

/**
 * The page root: a view container placed into the page's render container when that exists.
 */
class BodyComponent(proxy: PageProxy, componentData: IComponentData) : BasicContainerComponent<ViewGroup>(proxy, componentData) {
    override fun initComponentHostView(context: Context): ViewGroup {
        val view = UniView(context)
        // Fills the render container. If there is none, the view is returned without a parent.
        proxy.renderContainerView?.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return view
    }
}
