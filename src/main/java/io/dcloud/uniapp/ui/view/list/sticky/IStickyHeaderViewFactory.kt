/*
 * Declares a lookup that returns the header view holder for an adapter position, or null.
 */
package io.dcloud.uniapp.ui.view.list.sticky

import io.dcloud.uniapp.ui.view.list.UniRecyclerViewHolder

/**
 * StickyItemView 的工厂
 */
interface IStickyHeaderViewFactory {
    fun getHeaderForPosition(pos: Int): UniRecyclerViewHolder?;
}
