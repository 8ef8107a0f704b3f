/*
 * Turns DOM operations for each page into queued UI tasks and runs them in bounded frames after
 * flexbox layout. Node creation and tree changes record IDomTask objects in the page's
 * DispatchTaskList, which is kept in dispatchTaskMap by page id. Layout tasks, UI batch tasks and
 * delayed layout tasks are held separately and moved into the dispatch list by loadDomTask or
 * loadUIDelayLayoutTasks. batch computes layout from the body, walks the tree to queue per-node
 * layout tasks, then calls doFrame, whose flushPendingBatches runs up to mRenderMaxCount tasks
 * under dispatchLock, calls renderManager.batch and last runs any held finish task. Pause, stop
 * and destroy flags cut a flush short.
 */
package io.dcloud.uniapp.dom

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.UniApp
import io.dcloud.uniapp.dom.flexbox.FlexBoxConfig
import io.dcloud.uniapp.dom.flexbox.FlexCSSDirection
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.dom.node.BodyNode
import io.dcloud.uniapp.dom.node.CommentNode
import io.dcloud.uniapp.dom.node.DomNode
import io.dcloud.uniapp.dom.node.ImageNode
import io.dcloud.uniapp.dom.node.InputNode
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.dom.node.RichTextNode
import io.dcloud.uniapp.dom.node.ScrollerNode
import io.dcloud.uniapp.dom.node.StickyHeaderNode
import io.dcloud.uniapp.dom.node.StickySectionNode
import io.dcloud.uniapp.dom.node.TextNode
import io.dcloud.uniapp.dom.node.TextareaNode
import io.dcloud.uniapp.dom.node.ViewNode
import io.dcloud.uniapp.dom.node.WebViewNode
import io.dcloud.uniapp.dom.node.list.ListItemNode
import io.dcloud.uniapp.dom.node.list.ListNode
import io.dcloud.uniapp.dom.node.swiper.SwiperItemNode
import io.dcloud.uniapp.dom.node.swiper.SwiperNode
import io.dcloud.uniapp.dom.node.tab.TabsNode
import io.dcloud.uniapp.interfaces.IBatchCallBack
import io.dcloud.uniapp.interfaces.IDomManager
import io.dcloud.uniapp.interfaces.IDomTask
import io.dcloud.uniapp.interfaces.IFinishTask
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.queue.QueueThreadImpl
import io.dcloud.uniapp.runtime.DOMRect
import io.dcloud.uniapp.runtime.INode
import io.dcloud.uniapp.ui.RenderTask
import io.dcloud.uniapp.ui.UniRenderManager
import io.dcloud.uniapp.ui.component.BasicComponentData
import io.dcloud.uniapp.ui.component.BodyComponent
import io.dcloud.uniapp.ui.component.UniComponentFactory
import io.dcloud.uniapp.ui.component.UniComponentRegistry
import io.dcloud.uniapp.util.AppTimeTrace
import io.dcloud.uniapp.util.LogUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.compareTo
import io.dcloud.uts.plus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UniDomManager(app: UniApp, singleThread: Boolean) : IDomManager {
    val TAG = "UniDomManager"

    /**
     * Target of most queued tasks: adding, removing and laying out components, attribute, style
     * and event updates, and the batch call made after each flush.
     */
    val renderManager: UniRenderManager = UniRenderManager(app);

    /**
     * When true, a separate async DOM queue thread is created, sync attribute and style updates
     * run inline if the caller is already on the UI thread, and batch runs doFrame directly. When
     * false, doFrame is launched on Dispatchers.Main and runAsyncDomTask runs inline.
     */
    var singleThread: Boolean = singleThread;

    /**
     * Set while flushPendingBatches is running, so a nested call returns at once and
     * clearTaskByPageId's drain loop stops.
     */
    private var isBatch = false;
    /**
     * Guards the page task lists: holding tasks, queuing layout, flushing and pause or restart all
     * synchronize on it.
     */
    private val dispatchLock = Object()
    /**
     * Exists only in single-thread mode. runAsyncDomTask posts to it, and onDestroy quits it and
     * sets it to null.
     */
    private var asyncDomThread: QueueThreadImpl? = null
    /**
     * One task list per page id. getDispatchTaskList creates entries lazily, and stopRender and
     * clearTaskByPageId remove them.
     */
    private val dispatchTaskMap: MutableMap<String, DispatchTaskList> = mutableMapOf()
    /**
     * Manager-wide pause set by onPause. While it is true, doFrame returns without flushing and
     * queued tasks stay in place. Volatile, so a write from one thread is seen by a frame running
     * on another.
     */
    @Volatile
    private var isPaused = false

    /**
     * Once onDestroy sets it, new UI and render tasks are dropped, batch cancels its callback and
     * flushing stops. Nothing here resets it.
     */
    @Volatile
    private var isDestroyed = false

    init {
        if (singleThread) {
            asyncDomThread = QueueThreadImpl.createThread(app.appid + "_async_dom");
        }
        this.initAppFlexCSSDefault(app);
    }

    /**
     * Sets FlexBoxConfig's default flex direction from the app config and its default border width
     * from the thin border width converted to px. Any value other than the four CSS directions,
     * including a missing config, falls back to COLUMN.
     */
    private fun initAppFlexCSSDefault(app: UniApp) {
        val flexDirection = app.appConfig?.flexDirection
        FlexBoxConfig.defaultDirection = when (flexDirection) {
            "row" -> FlexCSSDirection.ROW;
            "row-reverse" -> FlexCSSDirection.ROW_REVERSE;
            "column" -> FlexCSSDirection.COLUMN;
            "column-reverse" -> FlexCSSDirection.COLUMN_REVERSE;
            else -> FlexCSSDirection.COLUMN;
        }
        FlexBoxConfig.defaultBorderWidth = UniUtil.value2px(FlexBoxConfig.BORDER_WIDTH_THIN)
    }

    /**
     * Builds the page's body node with the fixed id "body" and creates its BodyComponent right
     * away. Creating the host view and binding data is deferred to a layout task, which runs in
     * the first flush after batch moves the waiting tasks in. The task checks isDestroy because
     * the node can be destroyed before the task runs.
     */
    override fun createBodyNode(
        pageNode: PageNode, data: INodeData
    ): BodyNode {
        val dispatchTaskList = this.getDispatchTaskList(pageNode.pageId)
        data.id = "body";
        val bodyNode = BodyNode(data, pageNode);
        bodyNode.initProps();
        bodyNode.nodeTypeName = data.name;
        bodyNode.type = "body_node"
        bodyNode.component = BodyComponent(
            pageNode.proxy, BasicComponentData(bodyNode.id, bodyNode)
        )
        synchronized(dispatchLock) {
            dispatchTaskList?.addLayoutTask(object : IDomTask {
                override fun exec() {
                    if (!bodyNode.isDestroy()) {
                        bodyNode.component?.createComponentHostView()
                        bodyNode.component?.bindData()
                        bodyNode.component?.isRenderFinish = true
                    }
                }
            })
        }
        return bodyNode
    }

    /**
     * Creates the node for the data's tag through UniNodeFactory and, unless the node is
     * layout-only, its component. Nothing is queued here; the component's view is made when
     * addChildAt's task runs. The first call for a page stamps firstCreateNodeTime, and nodeCount
     * counts every node except comments, matching the decrement in removeChild.
     */
    override fun createNode(
        pageNode: PageNode, data: INodeData
    ): INode {
        if (pageNode.firstCreateNodeTime <= 0) {
            pageNode.firstCreateNodeTime = AppTimeTrace.getTimeMillis()
        }
        val createNode = UniNodeFactory.newInstance(pageNode, data);
        createNode.initProps();
        createNode.nodeTypeName = data.name;
        if (createNode !is CommentNode) {
            pageNode.nodeCount++;
        }
        // Layout-only nodes take part in flexbox layout but get no component; layout() shifts
        // their children's positions onto the nearest ancestor that has a component.
        if (!createNode.isLayoutOnly) {
            createNode.component = UniComponentFactory.newInstance(pageNode.proxy, createNode)
        }
        return createNode
    }

    /**
     * Attaches child to parent in the DOM at once and queues a layout task that adds the child's
     * component to the nearest ancestor that has a component, at realIndex with anchor. If
     * parent.checkChildrenTag rejects the child's tag, nothing happens: the child is neither
     * attached nor queued.
     */
    fun addChildAt(
        pageNode: PageNode,
        child: DomNode,
        parent: DomNode,
        realIndex: Int,
        anchor: DomNode?,
    ) {
        synchronized(dispatchLock) {
            if (parent.checkChildrenTag(child.nodeTypeName)) {
                val dispatchTaskList = this.getDispatchTaskList(pageNode.pageId)
                child.component?.isPreRemove = false
                parent.addChildAt(child, realIndex);
                dispatchTaskList?.addLayoutTask(object : IDomTask {
                    override fun exec() {
                        var domNode = parent
                        // A layout-only parent has no component, so the host view and the
                        // insertion go to the nearest non-layout-only ancestor. If there is no
                        // such ancestor, the parent itself is used.
                        if (parent.isLayoutOnly) {
                            val parentNode = getNotLayoutOnlyParentNode(parent)
                            if (parentNode != null) {
                                domNode = parentNode
                            }
                        }
                        // Makes sure the target parent's host view exists before a child component
                        // is added to it.
                        renderManager.createComponentHostView(
                            domNode.component
                        )
                        if (!child.isLayoutOnly) {
                            renderManager.addComponent(
                                child, domNode, realIndex, anchor
                            )
                        }
                    }
                })
            }
        }
    }

    /**
     * Follows parent links, skipping layout-only nodes, and returns the first ancestor that is not
     * layout-only. It returns null when the chain reaches a node without a parent, and it never
     * returns the node passed in.
     */
    fun getNotLayoutOnlyParentNode(node: DomNode): DomNode? {
        val p = node.parent
        if (p != null) {
            if (p.isLayoutOnly) {
                return getNotLayoutOnlyParentNode(p)
            } else {
                return p
            }
        }
        return null
    }

    /**
     * Adds the layoutX and layoutY of node and of each consecutive layout-only ancestor into size,
     * stops at the first ancestor that is not layout-only, and returns the same object. A node
     * that is not layout-only adds nothing. Example: a layout-only node at (10, 5) whose
     * layout-only parent is at (3, 0), under a real grandparent, gives (13, 5).
     */
    fun initNotLayoutOnlyParentLayoutSize(
        node: DomNode,
        size: NodeLayoutSize
    ): NodeLayoutSize {
        if (node.isLayoutOnly) {
            size.layoutX += node.layoutX
            size.layoutY += node.layoutY
            val parent = node.parent
            if (parent != null && parent.isLayoutOnly) {
                initNotLayoutOnlyParentLayoutSize(parent, size)
            }
        }
        return size
    }

    /**
     * Decrements the page's node count at once, except for comments, and queues a UI batch task
     * that removes the child's component from the parent's component. When the parent is
     * layout-only, it removes it from the nearest non-layout-only ancestor's component instead.
     * Both components are read now, at call time, so the task uses them even if the tree changes
     * before it runs.
     */
    fun removeChild(
        pageId: String,
        child: DomNode,
        parent: DomNode,
        destroy: Boolean,
        callback: (() -> Unit)?
    ) {
        if (child !is CommentNode) {
            parent.pageNode.nodeCount--;
        }
        val childComp = child.component
        val parentComp = if (!parent.isLayoutOnly) {
            parent.component
        } else {
            val viewParent = getNotLayoutOnlyParentNode(parent)
            if (viewParent != null) viewParent.component else parent.component
        }
        addDomUITask(pageId, object : IDomTask {
            override fun exec() {
                renderManager.removeComponent(
                    childComp,
                    parentComp,
                    destroy,
                    callback
                )
            }
        })
    }

    /**
     * Queues destruction of the node's component as a UI batch task. The component is set to null
     * afterwards, so later tasks that reach it through node.component?. do nothing.
     */
    fun removeNode(pageNode: PageNode, node: DomNode) {
        addDomUITask(pageNode.pageId, object : IDomTask {
            override fun exec() {
                node.component?.destroy()
                node.component = null
            }
        })
    }

    fun updateAttrs(pageId: String, updateNode: DomNode, attrs: Map<String, Any?>) {
        updateAttrs(pageId, updateNode, attrs, false);
    }


    /**
     * With sync false, the update becomes a UI batch task on the page's list and runs with the
     * next flush. With sync true it bypasses the list: it runs inline in single-thread mode when
     * the caller is already on the UI thread, otherwise it is posted to the UI queue. If
     * UniSDKEngine.queueManager is null, it does not run.
     */
    fun updateAttrs(
        pageId: String, updateNode: DomNode, attrs: Map<String, Any?>, sync: Boolean
    ) {
        val task = object : IDomTask {
            override fun exec() {
                renderManager.updateAttrs(
                    updateNode, attrs, sync
                )
            }
        }
        if (sync) {
            var runSync = false
            if (singleThread == true) {
                val queueManager = UniSDKEngine.queueManager;
                if (queueManager != null && queueManager.isOnUIThread()) {
                    task.exec();
                    runSync = true
                }
            }
            if (!runSync) {
                val queueManager = UniSDKEngine.queueManager;
                queueManager?.runOnUIQueue {
                    task.exec();
                }
            }
        } else {
            addDomUITask(pageId, task)
        }
    }

    fun updateStyles(
        pageId: String, updateNode: DomNode, styles: Map<String, Any?>
    ) {
        updateStyles(pageId, updateNode, styles, false);
    }

    /**
     * Same dispatch rules as the four-argument updateAttrs, with renderManager.updateStyles as the
     * task.
     */
    fun updateStyles(
        pageId: String, updateNode: DomNode, styles: Map<String, Any?>, sync: Boolean
    ) {
        val task = object : IDomTask {
            override fun exec() {
                renderManager.updateStyles(
                    updateNode, styles, sync
                )
            }
        }
        if (sync) {
            var runSync = false
            if (singleThread == true) {
                val queueManager = UniSDKEngine.queueManager;
                if (queueManager != null && queueManager.isOnUIThread()) {
                    task.exec();
                    runSync = true;
                }
            }
            if (!runSync) {
                val queueManager = UniSDKEngine.queueManager;
                queueManager?.runOnUIQueue {
                    task.exec()
                }
            }
        } else {
            addDomUITask(pageId, task)
        }
    }


    /**
     * Queued only for nodes that have data; the layout walk calls this for every node it updates.
     */
    fun updateExtra(pageId: String, node: DomNode) {
        if (node.data != null) {
            addDomUITask(pageId, object : IDomTask {
                override fun exec() {
                    renderManager.updateExtra(node)
                }
            })
        }
    }

    /**
     * The event is bound through the UI batch list of the node's own page, so it is applied in
     * order with that page's other queued updates.
     */
    fun addEvent(node: DomNode, event: String) {
        val task: IDomTask = object : IDomTask {
            override fun exec() {
                renderManager.addEvent(node, event)
            }
        }
        addDomUITask(node.pageNode.pageId, task)
    }


    /**
     * Main per-frame entry point for a page. When the page has no height, is paused or the manager
     * is destroyed, it only marks pageNode.isBatch and cancels the callback. Otherwise it lays out
     * the body when needed and completes the callback. It moves waiting tasks into an empty
     * dispatch list, then flushes now in single-thread mode or later on the main dispatcher.
     */
    override fun batch(pageNode: PageNode, callback: IBatchCallBack?) {
        synchronized(dispatchLock) {
            val startTime = System.currentTimeMillis()
            if (pageNode.styleHeight <= 0 || pageNode.isPause || isDestroyed) {
                pageNode.isBatch = true
                callback?.cancel()
                return
            }
            var callLayout = false
            var taskList: DispatchTaskList? = null
            if (pageNode.bodyNode != null) {
                val bodyNode = pageNode.bodyNode;
                taskList = this.getDispatchTaskList(pageNode.pageId)
                // Layout is skipped while tasks from an earlier frame remain in the dispatch list.
                // The changes stay marked and are laid out on a later call, once that list has
                // drained.
                if (taskList?.getDispatchSize() == 0 && bodyNode != null && (bodyNode.hasUpdates()
                        || bodyNode.isDescendantDirty)
                ) {
                    callLayout = true;
                    pageNode.document.onLayoutStart();
                    // layoutBefore and layoutAfter both visit the tree children-first, one before
                    // calculateLayout and one after it.
                    this.layoutBefore(bodyNode)
                    bodyNode.calculateLayout()
                    this.layoutAfter(bodyNode)
                    val layoutUpdateStartTime = System.currentTimeMillis()
                    // The first-screen bound starts at the body height and grows during the walk
                    // by each updated scroll-view's scrollTop.
                    firstScreenMaxTop = bodyNode.getLayoutHeight()
                    // renderFirst is true only before the page has finished creating, which lets
                    // nodes below the first screen be deferred.
                    layoutUpdateRecursive(
                        pageNode, bodyNode, !pageNode.isCreateFinish(), 0, false,
                        bodyNode.domRect
                    )
                    LogUtils.e(
                        TAG,
                        "layoutUpdateRecursive--耗时：" + (System.currentTimeMillis() - layoutUpdateStartTime)
                    )
                    pageNode.proxy.renderContainerView?.startFrameRateControl()
                    // Before creation finishes, a finish task is queued last. flushPendingBatches
                    // holds it back until the frame's other tasks are done. It then calls
                    // onCreateFinish and moves into the dispatch list whatever was queued since.
                    if (!pageNode.isCreateFinish) {
                        taskList?.addUIBatchTask(object : IFinishTask {
                            override fun exec() {
                                if (!bodyNode.isDestroy()) {
                                    pageNode.onCreateFinish()
                                }
                                taskList?.loadDomTask()
                            }
                        })
                    }
                    // Batch time is added up per page; the first counted batch also records its
                    // start time and duration.
                    val time = System.currentTimeMillis() - startTime
                    val pageTimeInfo = AppTimeTrace.getAppTimeInfo(pageNode.page.appid)
                        .getPageTimeInfo(pageNode.pageId)
                    pageTimeInfo.pageBatchTime = pageTimeInfo.pageBatchTime + time
                    if (pageTimeInfo.pageBatchCount == 0) {
                        pageTimeInfo.firstLayoutStartTime = startTime
                        pageTimeInfo.firstPageBatchTime = time
                    }
                    pageTimeInfo.pageBatchCount = pageTimeInfo.pageBatchCount + 1
                    pageNode.document.onLayoutFinish();
                    LogUtils.e(TAG, "batch----time=" + time)
                }
            }
            // The callback completes before the flush below. Without single-thread mode, it also
            // completes before the main-dispatcher flush has started.
            callback?.complete()
            if (taskList != null) {
                // Waiting tasks are moved in only when the dispatch list is empty, so tasks left
                // over from an earlier capped flush run before newer ones.
                if (taskList.getDispatchSize() <= 0) {
                    taskList.loadDomTask()
                }
                if (taskList.getDispatchSize() > 0) {
                    if (singleThread) {
                        doFrame(pageNode, taskList)
                    } else {
                        // The launched flush takes dispatchLock itself when it runs.
                        CoroutineScope(Dispatchers.Main).launch {
                            doFrame(pageNode, taskList)
                        }
                    }
                }
            }
            // Reported only when this call actually ran layout.
            if (callLayout) {
                pageNode.onCalculateLayoutComplete()
            }
        }
    }

    /**
     * Shifts childRect by parentRect's left and top, so domRect is in the coordinates of the
     * laid-out root; a node without a parent keeps its own layout position. Example: a parent rect
     * at (10, 20) and a child with layoutX 5 and layoutY 30 give a child rect at (15, 50).
     */
    private fun loadRootRect(child: DomNode, childRect: DOMRect, parentRect: DOMRect) {
        if (child.parent != null) {
            childRect.left += parentRect.left;
            childRect.top += parentRect.top;
        }
    }

    /**
     * Lays out only the subtree under node and queues its tasks, without the page checks, the
     * layoutAfter pass or a flush of its own. Queued tasks are moved into the dispatch list and
     * run by the next flush; layout tasks run immediately when sync is true. Positions are offset
     * from the parent's domRect, or from the node's own when it has no parent. If node is not a
     * DomNode, the callback is not called.
     */
    override fun batch(
        pageNode: PageNode, node: INode, sync: Boolean, callback: IBatchCallBack?
    ) {
        if (node is DomNode) {
            layoutBefore(node)
            node.calculateLayout()
            layoutUpdateRecursive(pageNode, node, false, 0, sync, node.parent?.domRect ?: node.domRect)
            val taskList: DispatchTaskList?
            synchronized(dispatchLock) {
                taskList = this.getDispatchTaskList(pageNode.pageId)
                taskList?.loadDomTask()
            }
            callback?.complete()
        }
    }

    /**
     * Post-order pass: each child's layoutBefore runs before its parent's. Comment nodes and
     * display:none nodes are skipped together with all their descendants.
     */
    private fun layoutBefore(node: DomNode) {
        if (node is CommentNode || node.getDisplay() == FlexNodeStyle.Display.DISPLAY_NONE) {
            return
        }
        val childCount = node.childCount
        for (i in 0..<childCount) {
            val childAt = node.getChildAt(i) as DomNode
            layoutBefore(childAt)
        }
        node.layoutBefore()
    }

    /**
     * Same children-first walk and skips as layoutBefore, run after calculateLayout.
     */
    private fun layoutAfter(node: DomNode) {
        if (node is CommentNode || node.getDisplay() == FlexNodeStyle.Display.DISPLAY_NONE) {
            return
        }
        val childCount = node.childCount
        for (i in 0..<childCount) {
            val childAt = node.getChildAt(i) as DomNode
            layoutAfter(childAt)
        }
        node.layoutAfter()
    }

    /**
     * First-screen bound in px, used while a page is first rendered. Each full batch resets it
     * from the body height, and scroll-view offsets raise it during the walk.
     */
    private var firstScreenMaxTop = 0.0F;

    /**
     * Walks the tree depth-first. For each non-comment node with updates, it stores the node's
     * domRect in root coordinates, queues updateExtra and the node's layout task, then marks the
     * update seen. Nodes without updates pass their stored domRect on to their children. A
     * display:none node is marked measured, but its subtree is not visited, and the children of
     * text nodes are never visited.
     */
    private fun layoutUpdateRecursive(
        pageNode: PageNode,
        rootNode: DomNode,
        renderFirst: Boolean,
        deep: Int,
        sync: Boolean,
        parentRect: DOMRect
    ) {
        rootNode.nodeMeasured = true
        if (rootNode.getDisplay() == FlexNodeStyle.Display.DISPLAY_NONE) {
            return
        }
        var childRenderFirst = renderFirst
        if (rootNode.hasUpdates() && rootNode !is CommentNode) {
            if (rootNode is ScrollerNode) {
                // Each updated scroll-view adds its scrollTop in px to the bound, which stays
                // raised for the rest of the walk. Example: body height 800 and scrollTop 200 give
                // 1000, so a node whose top is 950 still counts as first-screen.
                firstScreenMaxTop += UniUtil.value2px(rootNode.getAttribute("scrollTop"), 0F)
            }
            val nodeRect = DOMRect(
                rootNode.layoutX, rootNode.layoutY, rootNode.layoutWidth, rootNode.layoutHeight
            )
            loadRootRect(rootNode, nodeRect, parentRect)
            rootNode.domRect = nodeRect
            // Deferral is turned off for this node and its whole subtree once the page has
            // finished creating, or when the node is a list-view; the list-view node itself then
            // also counts as first-screen.
            if (pageNode.isCreateFinish || !componentNeedRenderFirst(rootNode.nodeTypeName)) {
                childRenderFirst = false
            }
            // On first render only nodes above the first-screen bound are laid out right away
            val isFirstScreenElement = if (childRenderFirst) {
                nodeRect.top < firstScreenMaxTop
            } else {
                true
            }
            updateExtra(pageNode.pageId, rootNode);
            layout(pageNode, rootNode, isFirstScreenElement, deep, sync);
            rootNode.markUpdateSeen()
        }
        if (rootNode !is TextNode) {
            for (i in 0..<rootNode.getChildCount()) {
                val child = rootNode.getChildAt(i) as DomNode
                layoutUpdateRecursive(
                    pageNode,
                    child,
                    childRenderFirst,
                    deep + 1,
                    sync,
                    rootNode.domRect
                )
            }
        }
    }


    /**
     * When hasNewLayout is true, queues a task that applies the node's new layout to its
     * component, or runs it at once when sync is true. First-screen tasks go to the layout list,
     * which the next loadDomTask moves in. The others go to the delayed list, which
     * flushPendingBatches moves in only after renderManager.batch.
     */
    private fun layout(
        pageNode: PageNode,
        node: DomNode,
        isRenderFirst: Boolean,
        deep: Int,
        sync: Boolean
    ) {
        if (node.hasNewLayout()) {
            val task: IDomTask = object : IDomTask {
                override fun exec() {
                    if (!node.isDestroy()) {
                        var x = node.layoutX
                        var y = node.layoutY
                        val parent = node.parent
                        // A layout-only parent has no view, so the offsets of that parent and of
                        // each layout-only ancestor above it are added. This places the node in
                        // the coordinates of the nearest real ancestor. Example: a node at (2, 2)
                        // under layout-only parents at (10, 5) and (3, 0) ends at (15, 7).
                        if (parent != null && parent.isLayoutOnly) {
                            val parentOffset = NodeLayoutSize()
                            initNotLayoutOnlyParentLayoutSize(parent, parentOffset)
                            x += parentOffset.layoutX
                            y += parentOffset.layoutY
                        }
                        // The component data gets the size even for lazy nodes; only the
                        // renderManager.updateLayout call is skipped for them.
                        node.component?.componentData?.setLayoutSize(
                            x,
                            y,
                            node.getLayoutWidth(),
                            node.getLayoutHeight()
                        )

                        if (!node.lazy) {
                            renderManager.updateLayout(
                                node,
                                x,
                                y,
                                node.getLayoutWidth(),
                                node.getLayoutHeight()
                            )
                        }
                    }
                }
            }
            synchronized(dispatchLock) {
                if (sync) {
                    task.exec()
                } else {
                    val dispatchTaskList = getDispatchTaskList(pageNode.pageId)
                    if (isRenderFirst) {
                        dispatchTaskList?.addLayoutTask(task)
                    } else {
                        dispatchTaskList?.addUIDelayLayoutTask(task)
                    }
                }
            }
        }
    }

    /**
     * Runs one capped slice of the dispatch list. Each task is run and removed; a task that throws
     * a RuntimeException is logged and removed, and an IFinishTask is kept for the end. After the
     * loop it calls renderManager.batch, moves delayed layout tasks into the dispatch list for a
     * later frame and records render timing. Last, it removes and runs the held finish task.
     */
    private fun flushPendingBatches(appid: String, pageId: String, taskList: DispatchTaskList) {
        // Nested calls and calls after destroy return at once.
        if (isBatch || isDestroyed) {
            return;
        }
        isBatch = true;
        try {
        synchronized(dispatchLock) {
            if (taskList.getDispatchSize() > 0) {
                var rootTask: IFinishTask? = null;
                val startTime = System.currentTimeMillis();
                // The slice is a subList view of the dispatch list, so it is copied before the
                // loop. Removing tasks from the backing list while iterating the view would throw
                // ConcurrentModificationException.
                val ltasks = ArrayList<IDomTask>(taskList.getDispatchTasks())
                val taskLen = ltasks.size
                for (task in ltasks) {
                    // Checked before every task. On pause the rest stays queued for a later frame;
                    // on stop every list of the page is emptied. Either way the frame ends without
                    // renderManager.batch or the finish task.
                    if (taskList.isPaused || taskList.isStop) {
                        ltasks.clear();
                        if (taskList.isStop) {
                            taskList.clear()
                        }
                        return;
                    }
                    // After destroy, the remaining tasks are neither run nor removed.
                    if (!isDestroyed) {
                        try {
                            // An IFinishTask is held back rather than run here, stays queued, and is
                            // executed only after renderManager.batch() and the delayed layout tasks
                            // are queued.
                            // This way page creation finishes after the frame's views are in
                            // place.
                            if (task is IFinishTask) {
                                // If the slice holds more than one finish task, only the last one
                                // seen is kept here; the earlier ones stay in the dispatch list.
                                rootTask = task;
                            } else {
                                task.exec();
                                taskList.removeTask(task);
                            }
                        } catch (e: RuntimeException) {
                            e.printStackTrace();
                            taskList.removeTask(task);
                        }
                    }
                }
                ltasks.clear()
                // Called whenever the slice was non-empty, even if every task threw.
                if (taskLen > 0) {
                    renderManager.batch();
                }
                // Delayed layout tasks join the dispatch list only now, after this frame's batch,
                // so nodes below the first screen are laid out in a later frame.
                taskList.loadUIDelayLayoutTasks()
                val pageTimeInfo = AppTimeTrace.getAppTimeInfo(appid).getPageTimeInfo(pageId)
                val time = System.currentTimeMillis() - startTime
                pageTimeInfo.pageRenderTime = pageTimeInfo.pageRenderTime + time
                if (pageTimeInfo.pageRenderCount == 0) {
                    pageTimeInfo.firstRenderStartTime = startTime
                    pageTimeInfo.firstPageRenderTime = time
                }
                pageTimeInfo.pageRenderCount = pageTimeInfo.pageRenderCount + 1
                if (rootTask != null) {
                    taskList.removeTask(rootTask);
                    rootTask.exec();
                }
                LogUtils.e(TAG, "flushPendingBatches--tiem=" + time + " task size=" + taskLen)
            }
        }
        } finally {
            // Cleared on every exit, also after the early return on pause or stop.
            isBatch = false
        }
    }

    /**
     * Flushes only when the manager is not paused and the page's list is neither stopped nor
     * paused; otherwise the tasks stay queued for a later call to batch.
     */
    private fun doFrame(pageNode: PageNode, taskList: DispatchTaskList?) {
        if (isPaused) {
            LogUtils.e(TAG, "doFrame---------- paused")
            return
        }
        if (taskList != null) {
            if (!taskList.isStop && !taskList.isPaused) {
                flushPendingBatches(pageNode.page.appid, pageNode.pageId, taskList)
            } else {
                LogUtils.e(TAG, "doFrame--------stop-or-paused")
            }
        }
    }


    /**
     * Per-page task queues. New tasks wait in three lists, and only mDispatchTasks is run.
     * loadDomTask appends layout tasks and then UI batch tasks, so in each frame component
     * insertion and layout come before attribute, style, event, render and removal tasks queued in
     * the same period. loadUIDelayLayoutTasks appends deferred layout after those. The class has
     * no locking of its own.
     */
    class DispatchTaskList {
        private val mLayoutBatchTasks: MutableList<IDomTask> =
            mutableListOf()
        private val mUIBatchTasks: MutableList<IDomTask> = mutableListOf<IDomTask>();

        private val mUIDelayLayoutTasks: MutableList<IDomTask> = mutableListOf<IDomTask>();
        private val mDispatchTasks: MutableList<IDomTask> = mutableListOf<IDomTask>();
        var isStop = false;
        var isPaused = false;
        /**
         * Cap on the number of tasks run per flush. Example: with 1000 tasks pending and the
         * default 800, one flush runs the first 800 and the last 200 wait for the next frame.
         */
        var mRenderMaxCount: Int = 800;

        fun updateRenderMaxCount(count: Int) {
            mRenderMaxCount = count;
        }

        fun loadDomTask() {
            loadLayoutTasks();
            loadUIBatchTasks();
        }

        /**
         * Returns a subList view over the head of the queue, not a copy, sized min(size,
         * mRenderMaxCount). A cap of 0 gives an empty slice.
         */
        fun getDispatchTasks(): List<IDomTask> {
            val count = mDispatchTasks.size
            val len = if (count < mRenderMaxCount) mDispatchTasks.size else
                mRenderMaxCount;
            return mDispatchTasks.subList(0, len)

        }

        fun addDispatchTask(task: IDomTask) {
            mDispatchTasks.add(task);
        }

        fun removeTask(task: IDomTask) {
            mDispatchTasks.remove(task);
        }

        fun removeTasks(tasks: List<IDomTask>) {
            mDispatchTasks.removeAll(tasks);
        }

        fun addLayoutTask(task: IDomTask) {
            mLayoutBatchTasks.add(task);
        }

        fun addUIBatchTask(task: IDomTask) {
            mUIBatchTasks.add(task);
        }

        fun addUIDelayLayoutTask(task: IDomTask) {
            mUIDelayLayoutTasks.add(task);
        }

        /**
         * Counts only tasks already moved into the dispatch list, not waiting ones; batch and
         * hasDomTask test this number.
         */
        fun getDispatchSize(): Int {
            return mDispatchTasks.size;
        }

        fun loadUIDelayLayoutTasks() {
            if (mUIDelayLayoutTasks.isNotEmpty()) {
                mDispatchTasks.addAll(mUIDelayLayoutTasks);
                mUIDelayLayoutTasks.clear()
            }
        }

        /**
         * Empties every queue, waiting and dispatch; clearDispatchTasks empties only the dispatch
         * list.
         */
        fun clear() {
            mDispatchTasks.clear()
            mUIDelayLayoutTasks.clear()
            mUIBatchTasks.clear()
            mLayoutBatchTasks.clear()
        }

        fun clearDispatchTasks() {
            mDispatchTasks.clear()
        }

        private fun loadUIBatchTasks() {
            if (mUIBatchTasks.isNotEmpty()) {
                mDispatchTasks.addAll(mUIBatchTasks);
                mUIBatchTasks.clear()
            }
        }

        private fun loadLayoutTasks() {
            if (mLayoutBatchTasks.isNotEmpty()) {
                mDispatchTasks.addAll(mLayoutBatchTasks);
                mLayoutBatchTasks.clear()
            }
        }

    }

    /**
     * Only gates doFrame. Tasks keep being queued while paused and run on the first batch after
     * onResume.
     */
    override fun onPause() {
        isPaused = true;
    }

    override fun onResume() {
        isPaused = false;
    }

    /**
     * Quits the async DOM thread synchronously and drops every page's task list without running
     * it; later addDomUITask and addRenderTask calls return early.
     */
    override fun onDestroy() {
        isDestroyed = true;
        asyncDomThread?.quitSynchronous()
        asyncDomThread = null;
        dispatchTaskMap.clear()
    }

    /**
     * Queues task on the page's UI batch list, creating the list if needed. Once loadDomTask moves
     * it in, it runs after the page's layout tasks from the same period.
     */
    fun addDomUITask(pageId: String, task: IDomTask) {
        if (isDestroyed) {
            return;
        }
        synchronized(dispatchLock) {
            val dispatchTaskList = this.getDispatchTaskList(pageId);
            dispatchTaskList?.addUIBatchTask(task);
        }
    }

    /**
     * Wraps a RenderTask for node into a UI batch task for the page; dropped after destroy.
     */
    fun addRenderTask(pageId: String, node: DomNode, task: RenderTask) {
        if (isDestroyed) {
            return;
        }
        synchronized(dispatchLock) {
            val dispatchTaskList = this.getDispatchTaskList(pageId);
            dispatchTaskList?.addUIBatchTask(object : IDomTask {
                override fun exec() {
                    renderManager.addRenderTask(node, task)
                }
            });
        }
    }


    /**
     * True only when tasks are already in the dispatch list; waiting tasks do not count. Asking
     * creates the page's list if it did not exist.
     */
    override fun hasDomTask(pageNode: PageNode): Boolean {
        val dispatchTaskList = this.getDispatchTaskList(pageNode.pageId)
        if (dispatchTaskList == null) {
            return false;
        } else {
            return dispatchTaskList.getDispatchSize() > 0;
        }

    }

    /**
     * The page's list is detached, then drained completely, including delayed layout tasks, before
     * it is discarded, even when its render was paused. Each flush runs up to mRenderMaxCount tasks;
     * draining stops early while another flush is in progress or after destroy.
     */
    override fun clearTaskByPageId(pageNode: PageNode) {
        synchronized(dispatchLock) {
            val taskList = this.removeDispatchTaskList(pageNode.pageId)
            if (taskList != null) {
                taskList.loadDomTask()
                taskList.loadUIDelayLayoutTasks()
                taskList.isPaused = false
                while (taskList.getDispatchSize() > 0 && !isBatch && !isDestroyed) {
                    flushPendingBatches(pageNode.page.appid, pageNode.pageId, taskList)
                }
                // Runs even when draining stopped early, so any tasks left over are dropped rather
                // than run.
                taskList.clear()
            }
        }
    }

    /**
     * In single-thread mode, runs function under dispatchLock on the async DOM thread. When called
     * on that thread, function and callback both run inline; from another thread, the result
     * reaches callback through a launch on the queue manager's DOM coroutine dispatcher. After
     * onDestroy the thread is null, so a call from another thread runs neither function nor
     * callback. Without single-thread mode, both run inline with no lock.
     */
    override fun runAsyncDomTask(function: () -> Any?, callback: (Any?) -> Unit) {
        if (singleThread) {
            if (asyncDomThread != null && asyncDomThread!!.isOnThread()) {
                synchronized(dispatchLock) {
                    callback(function());

                }
            } else {
                asyncDomThread?.runOnQueue {
                    synchronized(dispatchLock) {
                        val result = function()
                        CoroutineScope(UniSDKEngine.queueManager!!.domCoroutineDispatcher).launch {
                            callback(result);
                        }
                    }
                }
            }

        } else {
            callback(function())
        }
    }


    /**
     * Applies only to the page's current list; a list created after stopRender or
     * clearTaskByPageId starts again at 800.
     */
    fun updateRenderMaxCount(pageId: String, maxCount: Int) {
        val tasks = this.getDispatchTaskList(pageId)
        tasks?.updateRenderMaxCount(maxCount)
    }

    /**
     * Detaches the list, so new tasks for the page go to a fresh one, and marks the old list
     * stopped. A flush already running on it empties it at its next task check.
     */
    public fun stopRender(pageId: String) {
        val tasks = this.removeDispatchTaskList(pageId)
        tasks?.isStop = true;
    }

    /**
     * A paused list keeps taking new tasks; doFrame skips it, and a running flush leaves the
     * remaining tasks queued.
     */
    public fun pauseRender(pageId: String) {
        synchronized(dispatchLock) {
            val tasks = this.getDispatchTaskList(pageId)
            tasks?.isPaused = true;
        }
    }

    /**
     * Does not flush by itself; the queued tasks run on the next batch call.
     */
    public fun restartRender(pageId: String) {
        synchronized(dispatchLock) {
            val tasks = this.getDispatchTaskList(pageId)
            tasks?.isPaused = false;
        }
    }

    /**
     * Creates an empty list on first access, so the result is never null even though the type is
     * nullable. The map has no locking of its own.
     */
    private fun getDispatchTaskList(id: String): DispatchTaskList? {
        if (this.dispatchTaskMap.containsKey(id)) {
            return dispatchTaskMap.getValue(id)
        }
        this.dispatchTaskMap.put(id, DispatchTaskList())
        return dispatchTaskMap.getValue(id)
    }

    private fun removeDispatchTaskList(id: String): DispatchTaskList? {
        return dispatchTaskMap.remove(id)
    }

    /**
     * Only list-view opts out of first-screen deferral, for itself and all its descendants.
     */
    fun componentNeedRenderFirst(type: String): Boolean {
        return type != "list-view"
    }

    /**
     * Holds the x and y offsets that initNotLayoutOnlyParentLayoutSize adds up.
     */
    class NodeLayoutSize() {
        var layoutX: Float = 0F;
        var layoutY: Float = 0F;
    }

    /**
     * Maps a tag name to its node class. Any other tag is looked up in UniComponentRegistry and
     * becomes a plain DomNode if no holder is registered for it.
     */
    class UniNodeFactory {
        companion object {
            fun newInstance(pageNode: PageNode, nodeData: INodeData): DomNode {
                return when (nodeData.getName()) {
                    "list-item" -> ListItemNode(nodeData, pageNode)
                    "list-view" -> ListNode(nodeData, pageNode)
                    "textarea" -> TextareaNode(nodeData, pageNode)
                    "swiper" -> SwiperNode(nodeData, pageNode)
                    "rich-text" -> RichTextNode(nodeData, pageNode)
                    "web-view" -> WebViewNode(nodeData, pageNode)
                    "tabs" -> TabsNode(nodeData, pageNode)
                    "text" -> TextNode(nodeData, pageNode)
                    "view" -> ViewNode(nodeData, pageNode)
                    "image" -> ImageNode(nodeData, pageNode)
                    "input" -> InputNode(nodeData, pageNode)
                    "sticky-section" -> StickySectionNode(nodeData, pageNode)
                    "sticky-header" -> StickyHeaderNode(nodeData, pageNode)
                    "swiper-item" -> SwiperItemNode(nodeData, pageNode)
                    "scroll-view" -> ScrollerNode(nodeData, pageNode)
                    else -> {
                        val nodeHolder = UniComponentRegistry.getNodeHolder(nodeData.getName())
                        nodeHolder?.createInstance(nodeData, pageNode) ?: DomNode(nodeData, pageNode)
                    }
                }
            }
        }
    }
}
