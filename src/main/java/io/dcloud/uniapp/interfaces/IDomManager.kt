package io.dcloud.uniapp.interfaces

import io.dcloud.uniapp.dom.node.BodyNode
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.runtime.INode

/**
 * Creates nodes and runs layout batches for the pages of one app.
 */
interface IDomManager {
    fun createBodyNode(pageNode: PageNode, data: INodeData): BodyNode

    fun createNode(pageNode: PageNode, data: INodeData): INode

    /** Lays out the whole page and queues its render work. */
    fun batch(documentElement: PageNode, callback: IBatchCallBack?)

    /** Lays out one subtree of the page. */
    fun batch(documentElement: PageNode, node: INode, sync: Boolean, callback: IBatchCallBack?)

    fun onPause()

    fun onResume()

    fun onDestroy()

    /**
     * Whether the page still has queued DOM work.
     */
    fun hasDomTask(pageNode: PageNode): Boolean

    /**
     * Drops the page's queued tasks, for example when it is closed.
     */
    fun clearTaskByPageId(pageNode: PageNode)

    /** Runs function off the caller's path and hands its result to callback. */
    fun runAsyncDomTask(function: () -> Any?, callback: (Any?) -> Unit)
}
