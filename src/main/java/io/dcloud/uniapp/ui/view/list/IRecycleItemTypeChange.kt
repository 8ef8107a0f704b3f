/*
 * Notifies a listener that a list item node's recycle type has changed.
 */
package io.dcloud.uniapp.ui.view.list

import io.dcloud.uniapp.dom.node.list.ListItemNode

interface IRecycleItemTypeChange {
    fun onRecycleItemTypeChanged(oldType: Int, newType: Int, listItemNode: ListItemNode)
}
