/*
 * Keeps one frame view per page id and sets visibility so that only selectedPageId is VISIBLE. The
 * bar's icon and tap callbacks are wired when the host view is created. Every public operation
 * first goes through host(), so bar and page calls can arrive before or after the host view
 * exists. The first page appended is selected until switchSelect names another. A child styled
 * tab_bar_custom is not added as content; it is handed to the host's setCustomBar with a
 * direction.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.appframe.adapter.UniImageLoaderAdapter
import io.dcloud.uniapp.appframe.adapter.UriAdapter
import io.dcloud.uniapp.appframe.ui.PageFrameView
import io.dcloud.uniapp.runtime.CustomEvent
import io.dcloud.uniapp.ui.view.tab.TabDirection
import io.dcloud.uniapp.ui.view.tab.UniTabHostView
import io.dcloud.uniapp.util.UniUtil

/**
 * tabs: holds the tab pages (their frame views, in the order appended; only the selected one is
 * shown) and the tab bar, the built-in one or a custom bar child. The TabsNode's render tasks call
 * the bar operations. A tapped item sends "tabitemtap" with its index, text and pagePath; switching
 * comes back through switchSelect.
 */
class TabComponent(proxy: PageProxy, componentData: IComponentData) : BasicContainerComponent<UniTabHostView>(proxy, componentData) {
    /**
     * LinkedHashMap keeps the pages in the order they were first appended.
     */
    private val pageViews = LinkedHashMap<String, View>()
    private var selectedPageId: String? = null

    override fun initComponentHostView(context: Context): UniTabHostView {
        val view = UniTabHostView(context)
        // Null or empty paths go to the loader unchanged; other paths are resolved as page image
        // URIs first and loaded with no target size.
        view.tabBar.iconLoader = { image, path ->
            val url = if (path.isNullOrEmpty()) path else ImageComponent.resolveUri(proxy, UriAdapter.IMAGE, path).toString()
            imageLoader.setImage(url, image, 0, 0, null)
        }
        view.tabBar.onItemClick = { index, text, pagePath ->
            if (hasEvent("tabitemtap")) {
                sendEvent("tabitemtap", CustomEvent("tabitemtap", mapOf("index" to index, "text" to text, "pagePath" to pagePath)))
            }
        }
        return view
    }

    private fun host(): UniTabHostView? {
        // Asks for the host view to be created before reading it; if hostView is still null, each
        // caller returns without effect.
        createComponentHostView()
        return hostView
    }

    fun appendItem(pageId: String, containerView: PageFrameView) {
        val host = host() ?: return
        (containerView.parent as? ViewGroup)?.removeView(containerView)
        host.pages.addView(containerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        pageViews[pageId] = containerView
        // Later appends keep the current selection.
        if (selectedPageId == null) {
            selectedPageId = pageId
        }
        showSelected()
    }

    fun switchSelect(pageId: String, index: Int) {
        // The page id and the bar index are set separately; the caller must pass a matching pair.
        selectedPageId = pageId
        host()?.tabBar?.select(index)
        showSelected()
    }

    private fun showSelected() {
        // Example: with pages a, b and c and b selected, a and c become GONE and b VISIBLE; an id
        // that matches no page hides them all.
        pageViews.forEach { (id, view) -> view.visibility = if (id == selectedPageId) View.VISIBLE else View.GONE }
    }

    fun initTabBar(style: Map<String, Any?>) {
        val host = host() ?: return
        host.tabBar.init(style)
        // The current barHeight is passed as the fallback value for the pixel conversion.
        style["height"]?.let { host.barHeight = UniUtil.value2px(it, host.barHeight.toFloat()).toInt() }
    }

    fun setTabBarStyle(op: Map<String, Any?>) {
        host()?.tabBar?.setStyle(op)
    }

    fun setTabBarItem(op: Map<String, Any?>) {
        host()?.tabBar?.setItem(op)
    }

    fun setTabBarBadge(op: Map<String, Any?>) {
        // Badge set and removal share setBadge; the flag picks which.
        host()?.tabBar?.setBadge(op, true)
    }

    fun removeTabBarBadge(op: Map<String, Any?>) {
        host()?.tabBar?.setBadge(op, false)
    }

    fun showTabBarRedDot(op: Map<String, Any?>) {
        host()?.tabBar?.setRedDot(op, true)
    }

    fun hideTabBarRedDot(op: Map<String, Any?>) {
        host()?.tabBar?.setRedDot(op, false)
    }

    fun showTabBar(op: Map<String, Any?>?) {
        host()?.setBarVisible(true)
    }

    fun hideTabBar(op: Map<String, Any?>?) {
        host()?.setBarVisible(false)
    }

    /** The custom tab bar child goes to its side of the host; other children as in a container. */
    override fun createChildViewAt(child: IComponent) {
        val styles = child.componentData.getStylesMap()
        // Children without tab_bar_custom set to true take the normal container path.
        if (!UniUtil.getBoolean(styles["tab_bar_custom"], false)) {
            super.createChildViewAt(child)
            return
        }
        // Without a tab host, the custom bar is not created at all.
        val host = hostView ?: return
        child.createComponentHostView()
        val direction = UniUtil.getString(styles["tab_bar_direction"])
        child.hostView?.let { bar ->
            if (bar.parent !== host) {
                // Matched case-insensitively against TabDirection names, so "bottom" and "BOTTOM"
                // both give BOTTOM; a missing or unknown value falls back to BOTTOM.
                host.setCustomBar(bar, TabDirection.values().firstOrNull { it.name.equals(direction, true) } ?: TabDirection.BOTTOM)
            }
        }
    }

    companion object {
        /**
         * One loader is shared by every TabComponent's icon callback.
         */
        private val imageLoader = UniImageLoaderAdapter()
    }
}
