/*
 * Tab container node: tracks the current item, initialises and styles the tab bar, manages badges,
 * red dots and visibility, switches the selection, and appends items or a custom tab bar.
 */
package io.dcloud.uniapp.runtime

interface ITabsNode : INode {

    var currentItemId: String?

    fun initTabBar(@UniRequired style : Map<String, Any?>)

    fun setTabBarStyle(@UniRequired op : Map<String, Any?>)

    fun setTabBarItem(@UniRequired op : Map<String, Any?>)

    fun setTabBarBadge(@UniRequired op : Map<String, Any?>)

    fun showTabBar(op : Map<String, Any?>?)

    fun hideTabBar(op : Map<String, Any?>?)

    fun removeTabBarBadge(@UniRequired op : Map<String, Any?>)

    fun showTabBarRedDot(@UniRequired op : Map<String, Any?>)

    fun hideTabBarRedDot(@UniRequired op : Map<String, Any?>)

    /**
     * Takes both a page id and an index.
     */
    fun switchSelect(pageId : String, index : Int)

    fun getTabBarHeight() : Number

    var isTabBarVisible: Boolean

    fun appendItem(itemNode: INode)

    /**
     * Items can be appended either as a node or by page id.
     */
    fun appendItem(pageId: String)

    /**
     * Takes a tab bar node and a direction string.
     */
    fun appendCustomTabBar(tabBar: INode, direction: String)
}
