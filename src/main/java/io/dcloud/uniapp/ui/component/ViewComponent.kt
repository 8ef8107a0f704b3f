/*
 * Creates a plain UniView as the host; all child handling comes from BasicContainerComponent.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.view.UniView

/**
 * view: an absolutely laid-out container.
 */
open class ViewComponent(proxy: PageProxy, componentData: IComponentData) : BasicContainerComponent<UniView>(proxy, componentData) {
    override fun initComponentHostView(context: Context): UniView = UniView(context)
}
