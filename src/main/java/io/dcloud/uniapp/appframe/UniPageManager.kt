/*
 * Keeps every created page in an id-keyed cache and runs show and close requests through a FIFO
 * queue, so only one activity transition is in flight at a time. showPage and closePage enqueue an
 * operation and call exeRouteQueue. exeRouteQueue takes the head only when nothing is running and
 * routing is not paused. The activity manager's completion callback updates the frame stack,
 * clears the in-flight flag, runs the caller's callback and starts the next operation. pauseRoute
 * holds queued operations until resumeRoute restarts the queue.
 */
package io.dcloud.uniapp.appframe

import io.dcloud.uniapp.runtime.IPage
import io.dcloud.uniapp.runtime.IPageManager

import java.util.Stack

import kotlin.collections.ArrayDeque

class UniPageManager(var app: UniApp) : IPageManager {

    /**
     * Set by setPageCloseCallback and invoked only from onPageClose with the page id and url.
     */
    private var pageCloseCallback: ((String, String) -> Unit)? = null
    /**
     * While true, exeRouteQueue leaves operations queued; set by pauseRoute and cleared by
     * resumeRoute.
     */
    private var isPause = false
    /**
     * True from the moment an operation is dequeued until its activity callback runs, which keeps
     * transitions one at a time.
     */
    private var routeQueueing = false
    /**
     * Tags stored in PageRouteOp.type and matched in exeRouteQueue.
     */
    private val SHOW = "SHOW"
    private val HIDE = "HIDE"
    private val CLOSE = "CLOSE"

    /**
     * Maps pageId to page; pushing a page whose id is already cached replaces the earlier entry
     * without destroying it.
     */
    class PageCacheMap {
        private var pageCache = mutableMapOf<String, UniPage>()
        /**
         * Destroys each cached page before emptying the map.
         */
        fun clear() {
            for ((_, page) in pageCache) {
                page.destroy()
            }
            pageCache.clear()
        }

        fun pushPage(page: UniPage) {
            pageCache[page.pageId] = page
        }

        fun getPage(pageId: String): UniPage? = pageCache[pageId]
        fun removePage(pageId: String): UniPage? = pageCache.remove(pageId)
        /**
         * Builds a new list in the map's insertion order, because mutableMapOf keeps that order.
         */
        fun getAll(): List<IPage> {
            val pages = mutableListOf<IPage>()
            pageCache.forEach {
                pages.add(it.value)
            }
            return pages
        }

        fun removePage(page: IPage) {
            pageCache.remove(page.pageId)
        }

        val size: Int
            get() = pageCache.size
    }

    private var pageCacheMap: PageCacheMap =
        PageCacheMap()
    /**
     * Holds only pages whose show has completed; the last element is the top page, and a close
     * removes its page wherever it sits.
     */
    private var frameStack = Stack<IPage>()
    private var routeQueue = ArrayDeque<PageRouteOp>()


    /**
     * A created page is only cached; it reaches the frame stack once a showPage for it completes.
     */
    override fun createPage(pageUrl: String, pageId: String, pageStyle: Map<String, Any?>): UniPage {
        val page = UniPage(app, pageUrl, pageId, pageStyle)
        pageCacheMap.pushPage(page)
        return page
    }

    override fun findPageById(pageId: String): IPage? {
        return pageCacheMap.getPage(pageId)
    }

    /**
     * An unknown id is ignored silently.
     */
    fun showPage(pageId: String, options: Map<String, Any?>?) {
        val page = findPageById(pageId)
        if (page != null) {
            showPage(page, options)
        }
    }

    override fun showPage(page: IPage, options: Map<String, Any?>?, function: () -> Unit) {
        routeQueue.add(PageRouteOp(page, SHOW, options, function))
        exeRouteQueue()
    }

    /**
     * Each completion callback calls this again, so the queue drains one operation at a time.
     * Example: show A and show B are queued back to back. A is dequeued and the flag is set, so
     * B's call returns at once. When A's callback fires, A is pushed, the flag clears, A's
     * function runs, and only then is B dequeued.
     */
    private fun exeRouteQueue() {
        if (!routeQueue.isEmpty() && !routeQueueing && !isPause) {
            val op = routeQueue.removeFirst()
            // Set before the activity call, so a callback that runs synchronously still clears it
            // before recursing.
            this.routeQueueing = true
            when (op.type) {
                SHOW -> {
                    app.activityManager?.startPageActivity(op.page, op.options) {
                        // The page becomes the top only after the activity manager reports that it
                        // started.
                        frameStack.push(op.page)
                        routeQueueing = false
                        op.function()
                        exeRouteQueue()
                    }
                }

                CLOSE -> {
                    app.activityManager?.closePageActivity(op.page, op.options){
                        // The caller's function runs before destroy, so it can still read the
                        // closed page.
                        pageCacheMap.removePage(op.page)
                        routeQueueing = false
                        frameStack.remove(op.page)
                        op.function()
                        op.page.destroy()
                        exeRouteQueue()
                    }
                }
            }
        }

    }

    /**
     * One queued route request; function runs after the activity manager's completion callback.
     */
    private class PageRouteOp(
        val page: IPage,
        val type: String,
        val options: Map<String, Any?>?,
        val function: () -> Unit,
    )

    override fun hidePage(page: IPage, options: Map<String, Any?>?) {}

    fun hidePage(pageId: String, options: Map<String, Any?>?) {

        val page = findPageById(pageId)
        if (page != null) {
            hidePage(page, options)
        }
    }

    fun closePage(pageId: String, options: Map<String, Any?>?) {
        val page = pageCacheMap.getPage(pageId)
        if (page != null) {
            closePage(page, options)
        }
    }

    override fun closePage(page: IPage, options: Map<String, Any?>?, function: () -> Unit) {
        routeQueue.add(PageRouteOp(page, CLOSE, options, function))
        exeRouteQueue()
    }

    /**
     * lastElement is the most recently pushed page.
     */
    override fun getTopPage(): IPage? {

        if (!frameStack.isEmpty()) {
            return frameStack.lastElement()
        }
        return null
    }

    override fun getAllPages(): List<IPage> {
        return pageCacheMap.getAll()
    }

    /**
     * Empties the stack and destroys all cached pages.
     */
    override fun destroy() {
        frameStack.clear()
        pageCacheMap.clear()
    }

    override fun setPageCloseCallback(function: (String, String) -> Unit) {
        this.pageCloseCallback = function
    }

    override fun onPageClose(pageId: String, pageUrl: String) {
        this.pageCloseCallback?.invoke(pageId, pageUrl)
    }

    override fun pauseRoute() {
        isPause = true
    }

    /**
     * Operations queued during the pause then run in their original order.
     */
    override fun resumeRoute() {
        isPause = false
        exeRouteQueue()
    }
}
