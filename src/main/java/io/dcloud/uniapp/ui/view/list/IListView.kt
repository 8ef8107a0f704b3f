/*
 * Reports the total scrollable height and width of a list view.
 */
package io.dcloud.uniapp.ui.view.list

interface IListView {
    fun getScrollHeight(): Int
    fun getScrollWidth(): Int
}
