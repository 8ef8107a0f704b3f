package io.dcloud.uniapp.ui.view.list

import androidx.recyclerview.widget.RecyclerView
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.view.sticky.UniStickyProxyView

/**
 * One row of a UniRecyclerView: the row view and the list-item component whose view tree it shows
 * now (the old side of the diff when the row is reused for another item).
 */
class UniRecyclerViewHolder(val proxyView: UniStickyProxyView) : RecyclerView.ViewHolder(proxyView) {
    /**
     * Null until a list item is bound to this row; the holder never sets it itself.
     */
    var component: IComponent? = null
}
