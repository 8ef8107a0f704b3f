/*
 * Keeps a tab container node that attaches pages as tabs and forwards tab bar commands to its
 * TabComponent. Each public command queues a RenderTask with the page's domManager and then calls
 * markUpdated. The TabComponent call runs later, when that task executes. Fields such as
 * currentItemId and isTabBarVisible change at once, when the command is made, so they can be ahead
 * of what is on screen. Regular children are refused, and only appendCustomTabBar briefly opens
 * the base insertion path.
 */
package io.dcloud.uniapp.dom.node.tab

import io.dcloud.uniapp.appframe.ui.PageFrameView
import io.dcloud.uniapp.dom.node.DomNode
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.INode
import io.dcloud.uniapp.runtime.ITabsNode
import io.dcloud.uniapp.ui.RenderTask
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.component.TabComponent
import io.dcloud.uniapp.util.UniUtil
import kotlin.collections.ArrayDeque

open class TabsNode(data : INodeData, pageNode : PageNode) : DomNode(data, pageNode),ITabsNode{
    /**
     * Passed as the second argument to value2px in getTabBarHeight.
     */
    private val defaultTabBarHeight = 50f
    override var isTabBarVisible = true
    /**
     * Holds page ids waiting to be attached as tabs, oldest first. It is only changed inside
     * render tasks, so every change happens after the component exists.
     */
    private val appendDeque = ArrayDeque<String>()

    override fun applyDefaultStyle(){
        style["position"] = "relative"
        super.applyDefaultStyle()
    }

    /**
     * Set only while appendCustomTabBar inserts the custom tab bar.
     */
    private var isAppendingCustomTabBar = false

    /**
     * Rejects every child tag except the custom tab bar while appendCustomTabBar inserts it; pages
     * are attached through appendItem instead.
     */
    override fun checkChildrenTag(name: String) : Boolean{
        // Returns true only during appendCustomTabBar, so the base insertion it calls accepts the
        // tab bar and no other child.
        return isAppendingCustomTabBar
    }
    /**
     * Returns null without inserting, so ordinary child insertion adds nothing to this node.
     */
    override fun insertBefore(child: INode): INode? {
        return null
    }

    override fun appendItem(itemNode: INode){

    }

    override fun appendItem(pageId: String) {
        val renderTask = object : RenderTask {
            override fun exec(component: IComponent) {
                // Each call appends its id and then retries the whole queue. For example, if page
                // "a" cannot be attached yet, a later appendItem("b") task retries "a" first, so
                // the tab order stays a, b.
                appendDeque.add(pageId)
                exeDequeQueue()
            }
        }
        pageNode.domManager.addRenderTask(pageNode.pageId, this, renderTask)
        markUpdated()
    }

    // Attaches the queued pages in order; stops at the first page that cannot be attached yet.
    private fun exeDequeQueue(){
        if(appendDeque.isEmpty()){
            return
        }
        val pageId = appendDeque.first()
        // If no page is found, nothing is removed. The id stays at the head and blocks later ids
        // until another appendItem task retries.
        pageNode.page.app.pageManager.findPageById(pageId)?.let {
            // Assigned before the container check, so a page that is not ready yet still gets the
            // activity.
            it.pageActivity = pageNode.page.pageActivity
            // A page without a container view is left at the head of the queue. A later task
            // retries it.
            val containerView = it.containerView ?: return
            it.isChild = true
            // A container that is not a PageFrameView is not attached, but its id is still removed
            // below.
            if (containerView is PageFrameView){
                // Registers the child page, marks the frame as nested, gives the view to the
                // TabComponent, and only then calls onShowFinish.
                pageNode.page.appendChildPage(it)
                containerView.isChildOfFrameView = true
                (component as TabComponent).appendItem(pageId,containerView)
                containerView.onShowFinish()
            }

            appendDeque.removeFirst()

            // The recursion goes as deep as the run of pages at the front of the queue that can be
            // handled now.
            exeDequeQueue()
        }
    }

    /**
     * Set directly by switchSelect, before the component switch runs.
     */
    override var currentItemId: String? = null

    override fun appendCustomTabBar(tabBar: INode, direction: String) {
         tabBar.apply {
             // Inside apply, style is the tab bar's own style, and direction is stored exactly as
             // given.
             style.setProperty("hostToParent", false)
             style.setProperty("tab_bar_custom", true)
             style.setProperty("tab_bar_direction", direction)
             // The own insertBefore ignores children, so the base implementation is used here
             isAppendingCustomTabBar = true
             // Within apply, this refers to tabBar while super still means this node's base class,
             // so the tab bar becomes a child of this TabsNode.
             super.insertBefore(this)
             // Cleared so that later checkChildrenTag calls reject children again.
             isAppendingCustomTabBar = false
         }
    }
    override fun initTabBar(style: Map<String, Any?>) {
        val renderTask = object : RenderTask {
            override fun exec(component: IComponent) {
                // Skips the call if the component was destroyed before the queued task ran.
                if(!component.isDestroyed){
                    (component as TabComponent).initTabBar(style)
                }
            }
        }
        pageNode.domManager.addRenderTask(pageNode.pageId, this, renderTask)
        markUpdated()

    }

    override fun setTabBarStyle(op: Map<String, Any?>) {
        val renderTask = object : RenderTask {
            override fun exec(component: IComponent) {
                if(!component.isDestroyed) {
                    (component as TabComponent).setTabBarStyle(op)
                }
            }
        }
        pageNode.domManager.addRenderTask(pageNode.pageId, this, renderTask)
        markUpdated()
    }


    override fun setTabBarItem(op: Map<String, Any?>) {

        val renderTask = object : RenderTask {
            override fun exec(component: IComponent) {
                if(!component.isDestroyed) {
                    (component as TabComponent).setTabBarItem(op)
                }
            }
        }
        pageNode.domManager.addRenderTask(pageNode.pageId, this, renderTask)
        markUpdated()
    }

    override fun switchSelect(pageId: String, index: Int) {
        // Updated at once, so readers see the new id before the component switches.
        currentItemId = pageId
        val renderTask = object : RenderTask {
            override fun exec(component: IComponent) {
                if(!component.isDestroyed) {
                    (component as TabComponent).switchSelect(pageId, index)
                }
            }
        }
        pageNode.domManager.addRenderTask(pageNode.pageId, this, renderTask)
        markUpdated()
    }

    override fun showTabBar(op: Map<String, Any?>?) {
        // Reflects the requested state at once, even before the render task shows the bar.
        isTabBarVisible = true
        val renderTask = object : RenderTask {
            override fun exec(component: IComponent) {
                if(!component.isDestroyed) {
                    (component as TabComponent).showTabBar(op)
                }
            }
        }
        pageNode.domManager.addRenderTask(pageNode.pageId, this, renderTask)
        markUpdated()
    }

    override fun hideTabBar(op: Map<String, Any?>?) {
        // Cleared at once, so isTabBarVisible reads false before the bar is actually hidden.
        isTabBarVisible = false
        val renderTask = object : RenderTask {
            override fun exec(component: IComponent) {
                if(!component.isDestroyed) {
                    (component as TabComponent).hideTabBar(op)
                }
            }
        }
        pageNode.domManager.addRenderTask(pageNode.pageId, this, renderTask)
        markUpdated()
    }

    override fun setTabBarBadge(op: Map<String, Any?>) {
        val renderTask = object : RenderTask {
            override fun exec(component: IComponent) {
                if(!component.isDestroyed) {
                    (component as TabComponent).setTabBarBadge(op)
                }
            }
        }
        pageNode.domManager.addRenderTask(pageNode.pageId, this, renderTask)
        markUpdated()
    }

    override fun removeTabBarBadge(op: Map<String, Any?>) {
        val renderTask = object : RenderTask {
            override fun exec(component: IComponent) {
                if(!component.isDestroyed) {
                    (component as TabComponent).removeTabBarBadge(op)
                }
            }
        }
        pageNode.domManager.addRenderTask(pageNode.pageId, this, renderTask)
        markUpdated()
    }

    override fun showTabBarRedDot(op: Map<String, Any?>) {
        val renderTask = object : RenderTask {
            override fun exec(component: IComponent) {
                if(!component.isDestroyed) {
                    (component as TabComponent).showTabBarRedDot(op)
                }
            }
        }
        pageNode.domManager.addRenderTask(pageNode.pageId, this, renderTask)
        markUpdated()
    }

    override fun hideTabBarRedDot(op: Map<String, Any?>) {
        val renderTask = object : RenderTask {
            override fun exec(component: IComponent) {
                if(!component.isDestroyed) {
                    (component as TabComponent).hideTabBarRedDot(op)
                }
            }
        }
        pageNode.domManager.addRenderTask(pageNode.pageId, this, renderTask)
        markUpdated()
    }

    override fun getTabBarHeight() : Number{
        // style["height"] and 50f go to value2px, and the pixel result is turned back into dip, so
        // callers get dip units.
        return UniUtil.px2dip(UniUtil.value2px(style["height"], defaultTabBarHeight))
    }
}
