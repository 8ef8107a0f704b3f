package io.dcloud.uniapp.ui.component.list

import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.component.IComponentData
import io.dcloud.uniapp.ui.component.ViewComponent

/**
 * list-item: a view container that the list shows in one of its rows. It is lazy: the list creates
 * its views when its row is bound, or hands it the views of a row of the same type.
 */
open class ListItemComponent(proxy: PageProxy, componentData: IComponentData) : ViewComponent(proxy, componentData) {

    /**
     * A new frame goes to the list so the row that holds this item is resized to it.
     */
    override fun updateComponentLayout(left: Int, top: Int, width: Int, height: Int) {
        super.updateComponentLayout(left, top, width, height)
        (parent as? ListViewComponent)?.onItemLayoutChanged(this)
    }

    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        if (key == "type") {
            // The view type is read from the node; the row must be bound again under it.
            (parent as? ListViewComponent)?.onItemTypeChanged(this)
            // type is consumed here and never set as a plain attribute.
            return true
        }
        return super.setAttrProperty(key, value)
    }
}
