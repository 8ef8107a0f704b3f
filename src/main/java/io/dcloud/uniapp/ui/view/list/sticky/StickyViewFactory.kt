/*
 * Supplies sticky header view holders by position from a UniRecyclerView.
 */
package io.dcloud.uniapp.ui.view.list.sticky

import io.dcloud.uniapp.ui.view.list.UniRecyclerView
import io.dcloud.uniapp.ui.view.list.UniRecyclerViewHolder

class StickyViewFactory(private val recyclerView: UniRecyclerView) : IStickyHeaderViewFactory {
    override fun getHeaderForPosition(pos: Int): UniRecyclerViewHolder? {
        // Negative positions return null without querying the list.
        if (pos < 0) {
            return null
        }

        ((recyclerView.findViewHolderForAdapterPosition(pos)
            ?: recyclerView.getViewHolderForPosition(pos)) as? UniRecyclerViewHolder)?.let {
            return it
        }
        // Reached when neither the attached holder nor getViewHolderForPosition gives a
        // UniRecyclerViewHolder.
        return null;
    }
}
