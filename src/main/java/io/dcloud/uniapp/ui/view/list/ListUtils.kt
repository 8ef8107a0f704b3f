/*
 * Reads a RecyclerView's layout manager to report its scroll orientation and whether it is linear,
 * and holds placeholder constants for null items.
 */
package io.dcloud.uniapp.ui.view.list

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

object ListUtils {

    const val LIST_NULL_TYPE = -1  // item type for null data
    const val LIST_NULL_ITEM_ID = -1900L // item id for null data

    fun isVerticalLayout(recyclerView: RecyclerView): Boolean {
        val layoutManager = recyclerView.layoutManager
        // With no layout manager this returns false, as does the horizontal check.
        return layoutManager?.canScrollVertically() ?: false
    }

    fun isHorizontalLayout(recyclerView: RecyclerView): Boolean {
        val layoutManager = recyclerView.layoutManager
        return layoutManager?.canScrollHorizontally() ?: false
    }

    fun isLinearLayout(recyclerView: RecyclerView): Boolean {
        // Grids count too, since GridLayoutManager extends LinearLayoutManager.
        return recyclerView.layoutManager is LinearLayoutManager
    }

}
