package io.dcloud.uniapp.dom.node

import android.app.Activity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.appframe.UniPage
import io.dcloud.uniapp.appframe.ui.PageFrameView
import io.dcloud.uniapp.appframe.ui.RenderContainer
import io.dcloud.uniapp.dom.UniDomManager
import io.dcloud.uniapp.dom.UniNativeDocument

/**
 * The DOM side of one page: owns the body node and the page proxy, builds the page views, feeds
 * the page size into layout and keeps the page's render statistics.
 */
class PageNode(page: UniPage, document: UniNativeDocument, domManager: UniDomManager) {

    companion object {
        /** dispatchActivityState keys: the page activity was resumed or paused. */
        const val ACTIVITY_STATE_RESUME = 1
        const val ACTIVITY_STATE_PAUSE = 2
    }

    // The document is still being built when this runs, so it is only stored here.
    val document: UniNativeDocument = document

    /**
     * The renamed getters keep these properties from clashing on the JVM with the explicit
     * getPage(), getDomManager(), getPageId() and getBodyNode() below.
     */
    @get:JvmName("pageProp")
    val page: UniPage = page

    @get:JvmName("domManagerProp")
    val domManager: UniDomManager = domManager

    @get:JvmName("pageIdProp")
    val pageId: String
        get() = page.pageId

    var frameView: PageFrameView? = null
        private set

    /** Page size in device px; 0 until the render container has been measured. */
    var styleWidth = 0f
    var styleHeight = 0f

    var isPause = false

    /** Set by the DOM manager when a batch was cancelled; the batch runs again once possible. */
    var isBatch = false

    @get:JvmName("isCreateFinishProp")
    var isCreateFinish = false
        private set

    private var isFirstLayoutComplete = false

    var nodeCount = 0
    var firstCreateNodeTime = 0L
    var createNodeTotalTime = 0.0
    private var runUpdateAttrsCount = 0
    private var runUpdateStyleCount = 0
    private var runUpdateAttrsTotalTime = 0.0
    private var runUpdateStyleTotalTime = 0.0

    // Last, so every field above is set before the body node is built with this page node.
    val proxy = PageProxy(this)

    @get:JvmName("bodyNodeProp")
    val bodyNode: BodyNode = domManager.createBodyNode(this, NodeData("body"))

    fun getPage(): UniPage = page

    fun getPageId(): String = pageId

    fun getDomManager(): UniDomManager = domManager

    fun getBodyNode(): BodyNode = bodyNode

    fun isCreateFinish(): Boolean = isCreateFinish

    fun getRunUpdateAttrsCount(): Int = runUpdateAttrsCount

    fun setRunUpdateAttrsCount(count: Int) {
        runUpdateAttrsCount = count
    }

    fun getRunUpdateStyleCount(): Int = runUpdateStyleCount

    fun setRunUpdateStyleCount(count: Int) {
        runUpdateStyleCount = count
    }

    fun getRunUpdateAttrsTotalTime(): Double = runUpdateAttrsTotalTime

    fun setRunUpdateAttrsTotalTime(time: Double) {
        runUpdateAttrsTotalTime = time
    }

    fun getRunUpdateStyleTotalTime(): Double = runUpdateStyleTotalTime

    fun setRunUpdateStyleTotalTime(time: Double) {
        runUpdateStyleTotalTime = time
    }

    /**
     * Builds the page frame with the render container that hosts the body's view, and hands the
     * frame to the page. The container's size becomes the page size.
     */
    fun initView(activity: Activity) {
        val frame = PageFrameView(activity, proxy)
        val container = RenderContainer(activity)
        container.id = page.containerViewId
        // Height 0 is ConstraintLayout's match-constraint: the frame's constraints decide the
        // height.
        frame.addView(container, ConstraintLayout.LayoutParams(MATCH_PARENT, 0))
        proxy.renderContainerView = container
        // If the body has no component or view yet, nothing is attached here.
        bodyNode.component?.hostView?.let {
            container.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        // Size changes are posted to the DOM queue, because node styles and layout are touched
        // only there.
        container.sizeChangedListener = { width, height ->
            UniSDKEngine.queueManager.runOnDomQueue {
                updatePageSize(width.toFloat(), height.toFloat())
            }
        }
        container.frameListener = {
            UniSDKEngine.queueManager.runOnDomQueue {
                // A frame triggers layout only while the page has DOM tasks; otherwise it does
                // nothing.
                if (domManager.hasDomTask(this)) {
                    document.notifyLayout()
                    container.startFrameRateControl()
                }
            }
        }
        frameView = frame
        page.setContainerView(frame)
    }

    /**
     * Runs on the DOM queue. A batch cancelled for lack of size runs now; otherwise the new size
     * is laid out like any other change.
     */
    private fun updatePageSize(width: Float, height: Float) {
        styleWidth = width
        styleHeight = height
        // Both sides are set before batchAgain, so one layout sees the whole new size.
        bodyNode.setStyleWidth(width)
        bodyNode.setStyleHeight(height)
        batchAgain()
    }

    private fun batchAgain() {
        if (isBatch) {
            // The flag is cleared before batching, so a batch cancelled again can set it anew and
            // rerun.
            isBatch = false
            domManager.batch(this, null)
        } else {
            document.notifyLayout()
        }
    }

    fun onCreateFinish() {
        isCreateFinish = true
        frameView?.onCreateNodeFinish()
    }

    fun onCalculateLayoutComplete() {
        // The document hears of the first layout only once per page.
        if (!isFirstLayoutComplete) {
            isFirstLayoutComplete = true
            document.onFirstCalculateLayoutComplete()
        }
    }

    fun removeNode(id: String) {
        document.removeNode(id)
    }

    /**
     * Removes and destroys the body subtree, then drains the page's queued render tasks on the UI
     * queue, where render tasks run.
     */
    fun destroy() {
        // The subtree is removed on the calling queue. Clearing the page's render tasks is posted,
        // so it runs later on the UI queue.
        bodyNode.removeNode(null)
        UniSDKEngine.queueManager.runOnUIQueue {
            domManager.clearTaskByPageId(this)
        }
    }

    fun startPullDownRefresh() {
        setRefresherTriggered(true)
    }

    fun stopPullDownRefresh() {
        setRefresherTriggered(false)
    }

    /**
     * Drives the refresher of the page's root scroll-view (the body's first scroll-view child)
     * through its component; the page calls this on the UI queue.
     */
    private fun setRefresherTriggered(triggered: Boolean) {
        // Only direct children of the body are searched. With no scroll-view child this does
        // nothing.
        val scroller = bodyNode.childNodes.firstOrNull { it is ScrollerNode } as? ScrollerNode
        scroller?.component?.updateComponentAttrs(mapOf("refresherTriggered" to triggered))
    }

    /**
     * A paused page is not laid out; on resume the changes made meanwhile are laid out.
     */
    fun dispatchActivityState(key: Int, vararg params: Any?) {
        when (key) {
            // Pausing only sets the flag; params are not read.
            ACTIVITY_STATE_PAUSE -> isPause = true
            ACTIVITY_STATE_RESUME -> {
                isPause = false
                // Posted to the DOM queue, where batchAgain and layout run.
                UniSDKEngine.queueManager.runOnDomQueue { batchAgain() }
            }
        }
    }
}
