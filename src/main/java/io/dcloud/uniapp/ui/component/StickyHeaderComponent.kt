/*
 * Gives a list row a UniStickyHeaderView as its host and maps two attributes onto it: offsetTop,
 * converted to pixels, and headerId. Every other key, and every key while the host is not a
 * UniStickyHeaderView, goes to the list-item handling.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.component.list.ListItemComponent
import io.dcloud.uniapp.ui.view.UniView
import io.dcloud.uniapp.ui.view.sticky.UniStickyHeaderView
import io.dcloud.uniapp.util.UniUtil

/**
 * sticky-header: a list row that the list pins at its offsetTop while its section scrolls on.
 */
class StickyHeaderComponent(proxy: PageProxy, componentData: IComponentData) : ListItemComponent(proxy, componentData) {

    override fun initComponentHostView(context: Context): UniView = UniStickyHeaderView(context)

    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        val view = hostView as? UniStickyHeaderView ?: return super.setAttrProperty(key, value)
        when (key) {
            "offsetTop" -> view.offsetTop = UniUtil.value2px(value).toInt()
            "headerId" -> view.setId(UniUtil.getString(value))
            else -> return super.setAttrProperty(key, value)
        }
        // Returning true marks offsetTop and headerId as handled here.
        return true
    }
}
