/*
 * Answers whether a position is sticky and which sticky header it shows.
 */
package io.dcloud.uniapp.ui.view.list.sticky

import io.dcloud.uniapp.ui.view.sticky.IStickyHeader

interface IStickyItemsProvider {
    fun isStickyPosition(pos: Int): Boolean;
    fun getStickyItemView(pos: Int): IStickyHeader?;
}
