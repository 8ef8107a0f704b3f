/*
 * Represents one native page. It creates its UniNativeDocument last in init, after the constructor
 * style has been copied into pageStyle. Listener registration and event dispatch go through one
 * PageEventHelper, and show, hide and close are forwarded to app.pageManager. Native views have to
 * be set up in order: setting pageActivity makes the document build its page view, then
 * setContainerView fires onContainerCreated, adds the navigation bar and lays out the container
 * with ConstraintSet. destroy tears the page down on the UI thread, and the timing getters read
 * live values from AppTimeTrace keyed by appid and pageId.
 */
package io.dcloud.uniapp.appframe

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import io.dcloud.uniapp.appframe.common.PageEventHelper
import io.dcloud.uniapp.appframe.ui.NavigationBarView
import io.dcloud.uniapp.appframe.ui.PageFrameView
import io.dcloud.uniapp.dom.UniNativeDocument
import io.dcloud.uniapp.dom.node.CommentNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.Event
import io.dcloud.uniapp.runtime.IApp
import io.dcloud.uniapp.runtime.IDocument
import io.dcloud.uniapp.runtime.INavigationBar
import io.dcloud.uniapp.runtime.IPage
import io.dcloud.uniapp.runtime.ITabsNode
import io.dcloud.uniapp.runtime.NavigationBarButtonTapEvent
import io.dcloud.uniapp.runtime.NavigationBarSearchInputEvent
import io.dcloud.uniapp.runtime.PageEvent
import io.dcloud.uniapp.runtime.PageScrollEvent
import io.dcloud.uniapp.runtime.ResizeEvent
import io.dcloud.uniapp.runtime.WebViewServiceMessageEvent
import io.dcloud.uniapp.util.AppTimeTrace
import io.dcloud.uniapp.util.EventDataHelper
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.TypeFaceUtil
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uniapp.util.ViewUtils
import io.dcloud.uts.UniCallbackWrapper
import io.dcloud.uts.baselib.UniPlatform

import java.io.File

import kotlin.math.roundToInt

/**
 * The constructor style becomes the initial content of pageStyle, and later updateStyle calls
 * merge into the same map, so later keys overwrite earlier ones.
 */
open class UniPage constructor(var app: IApp, override var pageUrl: String, override var pageId: String, style: Map<String, Any?>) : IPage {

    /**
     * Assigned only in the init block at the end of the class, so every property declared above it
     * already holds its value when UniNativeDocument receives this.
     */
    final override val document: IDocument
    override var isDestroy: Boolean = false

    /**
     * Delegates to the private activity property, so assigning a non-null activity here also runs
     * document.initPageView through that property's setter.
     */
    override var pageActivity: UniPageActivity?
        get() {
            return activity
        }
        set(value) {
            activity = value
        }
    /**
     * Read once from app at construction and used as the AppTimeTrace key, so reassigning app
     * later does not change it.
     */
    var appid = app.appid



    /**
     * 页面是否以子页面（webview）的形式存在
     */
    override var isChild: Boolean = false


    /**
     * 父页面（webview）
     */
    var parentPage: UniPage? = null

    /**
     * Both createDocument overloads ignore their arguments and return the single document created
     * in init.
     */
    override fun createDocument(documentData: INodeData): IDocument {
        return document
    }

    override fun createDocument(tagName: String, data: Map<String, Any?>): IDocument {
        return document
    }

    /**
     * 子页面（webview）列表
     */
    private val childPages: MutableList<IPage> by lazy { ArrayList() }

    override var tabsNode: ITabsNode? = null

    override val type: IPage.Type = IPage.Type.DEFALUT


    /**
     * The add, remove and dispatch methods below all delegate to this helper, and recovery
     * destroys it, so listeners stop receiving events after destroy.
     */
    override val pageEventHelper: PageEventHelper = PageEventHelper(pageId,app.appConfig.singleThread)

    /**
     * 页面内部维护的属性
     */
    val pageStyle: MutableMap<String, Any?> = LinkedHashMap()

    /**
     * Typed as a read-only Map, but this same instance is what loadFontFace hands to
     * TypeFaceUtil.loadFontFaceImpl.
     */
    override val fonts: Map<String, Typeface> by lazy { LinkedHashMap() }

    /**
     * The returned wrapper is the handle that removeEventListener takes to unregister the
     * callback.
     */
    override fun addPageEventListener(event: String, function: Function1<PageEvent, Unit>): UniCallbackWrapper {
        return pageEventHelper.addEventListener(event, function)
    }

    override fun <T : Event> addEventListener(event: String, function: Function1<T, Unit>): io.dcloud.uts.UniCallbackWrapper {
        return pageEventHelper.addEventListener(event, function)
    }

    override fun addResizeEventListener(function: Function1<ResizeEvent, Unit>): UniCallbackWrapper {
        return pageEventHelper.addResizeEventListener(function)
    }

    override fun addNavigationBarButtonTapListener(function: (NavigationBarButtonTapEvent) -> Unit): io.dcloud.uts.UniCallbackWrapper {
        return pageEventHelper.addNavigationBarButtonTapListener(function)
    }

    override fun addNavigationBarSearchInputChangedListener(function: Function1<NavigationBarSearchInputEvent, Unit>): UniCallbackWrapper {
        return pageEventHelper.addNavigationBarSearchInputChangedListener(function)
    }

    override fun addNavigationBarSearchInputConfirmedListener(function: Function1<NavigationBarSearchInputEvent, Unit>): UniCallbackWrapper {
        return pageEventHelper.addNavigationBarSearchInputConfirmedListener(function)
    }

    override fun addNavigationBarSearchInputClickedListener(function: Function1<PageEvent, Unit>): UniCallbackWrapper {
        return pageEventHelper.addNavigationBarSearchInputClickedListener(function)
    }

    override fun addPageScrollEventListener(function: Function1<PageScrollEvent, Unit>): UniCallbackWrapper {
        return pageEventHelper.addPageScrollEventListener(function)
    }

    override fun addWebViewServiceMessageEventListener(function: Function1<WebViewServiceMessageEvent, Unit>): UniCallbackWrapper {
        return pageEventHelper.addWebViewServiceMessageEventListener(function);
    }

    override fun removeEventListener(callbackWrapper: UniCallbackWrapper) {
        pageEventHelper.removeEventListener(callbackWrapper);
    }

    override fun removeEventListener(event: String, callbackWrapper: UniCallbackWrapper) {
        pageEventHelper.removeEventListener(event, callbackWrapper);
    }

    override fun dispatchPageEvent(event: String, data: PageEvent) {
        pageEventHelper.dispatchEvent(event, data)
    }

    /**
     * Only UniPage instances are linked; any other IPage is ignored. The list does not reject
     * duplicates, so adding a page twice stores it twice, while removeChildPage removes one
     * occurrence per call.
     */
    fun appendChildPage(page: IPage) {
        if (page is UniPage) {
            page.parentPage = this
            childPages.add(page)
        }
    }

    fun removeChildPage(page: IPage) {
        if (page is UniPage) {
            page.parentPage = null
            childPages.remove(page)
        }
    }

    /**
     * The output path is built from options.path: a leading '/' is stripped, a trailing '/' means
     * a directory that gets a millisecond-timestamp name, and otherwise ".png" is appended. For
     * example "/shots/a" becomes <externalCacheDir>/uni-snapshot/shots/a.png, and "dir/" becomes
     * <externalCacheDir>/uni-snapshot/dir/<millis>.png. A null or empty path gives
     * <externalCacheDir>/uni-snapshot/<millis>.png.
     */
    override fun viewToTempFilePath(options: ViewToTempFilePathOptions) {
        val viewId = options.id
        var path = options.path?.takeIf {
            it.isNotEmpty()
        }?.let {
            if (it.first() == '/') {
                it.substring(1)
            } else it
        }?.let {
            if (it.last() == '/') {
                app.context.externalCacheDir.toString() + "/uni-snapshot/" + it + "${System.currentTimeMillis()}.png"
            } else app.context.externalCacheDir.toString() + "/uni-snapshot/" + it + ".png";
        } ?: app.context.externalCacheDir.toString() + "/uni-snapshot/" + "${System.currentTimeMillis()}.png";

        // Only an explicit false blocks overwriting; a null overwrite lets an existing file be
        // replaced.
        if (options.overwrite == false && File(path).exists()) {
            // 返回错误
            UniSDKEngine.getQueueManager().runOnDomQueue {
                val result = ViewToTempFilePathFail("Screenshot already exist")
                options.fail?.invoke(result)
                options.complete?.invoke(result)
            }
            return
        }
        // Targets are tried in this order: the element with the given id, then the document's
        // first element child when wholeContent is true and that child is not a comment node, then
        // the page container view.
        if (viewId != null) {
            val target = document.getElementById(viewId)
            if (target != null) {
                // The view arrives through a callback, either a view or null. The bitmap is saved
                // synchronously in that callback, and then the result is posted to the DOM queue,
                // where success or fail and then complete receive the same object.
                target.getContainerView {
                    if (it != null) {
                        val bitmap = ViewUtils.takeScreenshot(it)
                        if (bitmap != null) {
                            // 保存到指定路径
                            UniUtil.saveBitmapToFile(bitmap, path, true)
                            // 返回结果
                            UniSDKEngine.getQueueManager().runOnDomQueue {
                                val result = ViewToTempFilePathSuccess(path);
                                options.success?.invoke(result)
                                options.complete?.invoke(result)
                            }
                        } else {
                            // 返回错误
                            UniSDKEngine.getQueueManager().runOnDomQueue {
                                val result = ViewToTempFilePathFail("Screenshot failed")
                                options.fail?.invoke(result)
                                options.complete?.invoke(result)
                            }
                        }
                    } else {
                        // 返回错误
                        UniSDKEngine.getQueueManager().runOnDomQueue {
                            val result = ViewToTempFilePathFail("View not found")
                            options.fail?.invoke(result)
                            options.complete?.invoke(result)
                        }
                    }

                }
                return
            }
            // Reached when no element has the given id.
            UniSDKEngine.getQueueManager().runOnDomQueue {
                val result = ViewToTempFilePathFail("View not found")
                options.fail?.invoke(result)
                options.complete?.invoke(result)
            }
            return
        } else if (options.wholeContent == true && document.firstElementChild !is CommentNode) {
            val target = document.firstElementChild
            if (target != null) {
                target.getContainerView {
                    if (it != null) {
                        val bitmap = ViewUtils.takeScreenshot(it)
                        if (bitmap != null) {
                            // 保存到指定路径
                            UniUtil.saveBitmapToFile(bitmap, path, true)
                            // 返回结果
                            UniSDKEngine.getQueueManager().runOnDomQueue {
                                val result = ViewToTempFilePathSuccess(path);
                                options.success?.invoke(result)
                                options.complete?.invoke(result)
                            }
                        } else {
                            // 返回错误
                            UniSDKEngine.getQueueManager().runOnDomQueue {
                                val result = ViewToTempFilePathFail("Screenshot failed")
                                options.fail?.invoke(result)
                                options.complete?.invoke(result)
                            }
                        }
                    } else {
                        // 返回错误
                        UniSDKEngine.getQueueManager().runOnDomQueue {
                            val result = ViewToTempFilePathFail("View not found")
                            options.fail?.invoke(result)
                            options.complete?.invoke(result)
                        }
                    }
                }
                return
            }
        } else {
            // The fallback capture runs on the UI queue against the current container view, and
            // its callbacks are posted back to the DOM queue.
            UniSDKEngine.getQueueManager().runOnUIQueue {
                containerView?.let {
                    val bitmap = ViewUtils.takeScreenshot(it)
                    if (bitmap != null) {
                        // 保存到指定路径
                        UniUtil.saveBitmapToFile(bitmap, path, true)
                        // 返回结果
                        UniSDKEngine.getQueueManager().runOnDomQueue{
                            val result = ViewToTempFilePathSuccess(path)
                            options.success?.invoke(result)
                            options.complete?.invoke(result)
                        }

                    } else {
                        // 返回错误
                        UniSDKEngine.getQueueManager().runOnDomQueue{
                            val result = ViewToTempFilePathFail("Screenshot failed")
                            options.fail?.invoke(result)
                            options.complete?.invoke(result)
                        }
                    }
                }
            }
            return
        }
    }

    /**
     * Child pages' documents get the activity state before this page's own document.
     */
    override fun dispatchActivityState(key: Int, vararg params: Any?) {
        childPages.forEach {
            (it.document as? UniNativeDocument)?.dispatchActivityState(key, *params)
        }
        (document as? UniNativeDocument)?.dispatchActivityState(key, *params)
    }

    override fun loadFontFace(options: NativeLoadFontFaceOptions) {
        TypeFaceUtil.loadFontFaceImpl(options, fonts)
    }

    /**
     * Casts the document to UniNativeDocument and performs the call on the UI queue;
     * startPullDownRefresh below does the same.
     */
    override fun stopPullDownRefresh() {
        UniSDKEngine.getQueueManager().runOnUIQueue {
            (document as UniNativeDocument).stopPullDownRefresh()
        }
    }

    override fun startPullDownRefresh() {
        UniSDKEngine.getQueueManager().runOnUIQueue {
            (document as UniNativeDocument).startPullDownRefresh()
        }
    }

    override fun startRender(callback: () -> Unit) {
        this.document.startRender(callback)
    }

    override fun show(options: Map<String, Any?>?, function: () -> Unit) {
        app.pageManager.showPage(this, options, function)
    }

    override fun hide(options: Map<String, Any?>?) {
        app.pageManager.hidePage(this, options)
    }

    override fun close(options: Map<String, Any?>?, function: () -> Unit) {
        app.pageManager.closePage(this, options, function)
    }

    /**
     * recovery runs immediately when the caller is already on the UI thread and is otherwise
     * posted to the UI queue.
     */
    override fun destroy() {
        if (UniSDKEngine.getQueueManager().isOnUIThread()) {
            recovery();
        } else if (app.appConfig.singleThread && UniSDKEngine.getQueueManager().isOnUIThread()) {
            // 如果是单线程模式，则直接在UI线程中释放
            recovery();
        } else {
            UniSDKEngine.getQueueManager().runOnUIQueue {
                recovery();
            }
        }
    }

    /**
     * Teardown order: destroy the document, detach from the parent page, drop the child references
     * without destroying the children, destroy the event helper, then mark the page destroyed.
     * Clearing pageActivity and the timing record comes last.
     */
    private fun recovery() {
        // 清理 document
        document.destroy();
        // 解除子页面
        if (isChild && parentPage != null) {
            // Only a page marked as a child unregisters itself from its parent, which also clears
            // its parentPage.
            parentPage?.removeChildPage(this)
        }
        childPages.clear()
        pageEventHelper.destroy();
        isDestroy = true;
        pageActivity = null;
        AppTimeTrace.getAppTimeInfo(appid).clearPageTimeInfo(pageId)
    }


    /**
     * pageStyle is merged on the calling thread, but view changes run on the UI queue and only
     * when an activity is attached. A navigationBar key creates the bar if none exists, otherwise
     * restyles it, and then the container constraints are rebuilt.
     */
    override fun updateStyle(style: Map<String, Any?>) {
        UniSDKEngine.getQueueManager().runOnUIQueue {
            val activity = pageActivity;
            if (activity != null) {
                if (style.containsKey("backgroundColor")) {
                    setBackground(style.get("backgroundColor"));
                }
                if (style.containsKey("navigationBar")) {
                    if (navigationBarView == null) {
                        initNavigationBar(activity);
                    } else {
                        navigationBarView?.setStyle(style, true);
                    }
                    onLayout();
                }
            }
        }
        pageStyle.putAll(style);
    }

    /**
     * Assigning a non-null value makes the document build its page view for that activity;
     * assigning null only clears the field.
     */
    private var activity: UniPageActivity? = null
        set(value) {
            field = value;
            if (activity != null) {
                (document as UniNativeDocument).initPageView(activity!!);
            }
        }


    /**
     * Derived from the hash of "page_<pageId>"; onLayout attaches its constraints to the view
     * carrying this id.
     */
    var containerViewId = "page_${pageId}".hashCode()

    private var navigationBarView: NavigationBarView? = null

    /**
     * Set only when the container is a PageFrameView. The navigation bar is added to it, and
     * onLayout dereferences it with !!.
     */
    var frameView: PageFrameView? = null
    private var container: View? = null

    /**
     * Requires pageActivity to be set first, because loadPageStyle is called with activity!!. The
     * onContainerCreated event is dispatched before the navigation bar and background are applied.
     */
    fun setContainerView(container: View) {
        this.container = container
        this.frameView = container as? PageFrameView
        EventDataHelper.getPageEventData("onContainerCreated").apply {
            pageEventHelper.dispatchEvent(type, this)
        }
        loadPageStyle(activity!!)
    }

    /**
     * Order matters here: the bar must exist before onLayout so the container can be anchored
     * below it.
     */
    private fun loadPageStyle(context: Context) {
        // 设置页面状态栏
        initNavigationBar(context);
        setBackground(pageStyle.get("backgroundColor"))
        onLayout()
    }

    /**
     * A "custom" navigationStyle creates no bar view and only sets the status bar text style. That
     * style comes from navigationBar.navigationBarTextStyle, then the top-level
     * navigationBarTextStyle, then "black"; for example
     * {"navigationStyle":"custom","navigationBarTextStyle":"white"} gives "white". Otherwise the
     * bar is 44 units converted by value2px plus the status bar height, which is 0 when there is
     * no device adapter.
     */
    private fun initNavigationBar(context: Context) {
        if (pageStyle.get("navigationStyle") == "custom") {
            NavigationBarView.setStatusBarStyle(context, containerView, ((pageStyle.get("navigationBar") as? Map<String, Any?>)?.get("navigationBarTextStyle")
                    ?: pageStyle.get("navigationBarTextStyle")) as? String ?: "black")
        } else {
            val view = NavigationBarView(context, "navigationBar_$pageId", appid, pageId)
            navigationBarView = view
            view.setStyle(pageStyle)

            frameView?.addView(
                view, ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    UniUtil.value2px(44).roundToInt() + (UniPlatform.getDeviceAdapter()?.getStatusHeight(context) ?: 0)
                )
            );
        }
    }

    override val containerView: View?
        get() = container
    override val navigationBar: INavigationBar?
        get() = navigationBarView

    /**
     * A null color leaves the background unchanged; any other value is turned into a string and
     * parsed, with Color.WHITE passed as the default.
     */
    private fun setBackground(color: Any?) {
        if (color != null) {
            containerView?.setBackgroundColor(ResourceUtils.getColor(UniUtil.getString(color), Color.WHITE))
        }
    }

    /**
     * Clones the frame's current constraints and pins the container's top to the navigation bar's
     * bottom, or to the frame's top when there is no bar. The container's bottom is pinned to the
     * frame's bottom, and the result is applied back to the frame.
     */
    private fun onLayout() {
        val constraintSet = ConstraintSet();
        constraintSet.clone(frameView);
        navigationBarView?.let {
            constraintSet.connect(containerViewId, ConstraintSet.TOP, it.id, ConstraintSet.BOTTOM);
        } ?: run {
            constraintSet.connect(containerViewId, ConstraintSet.TOP, frameView!!.id, ConstraintSet.TOP);
        }
        constraintSet.connect(containerViewId, ConstraintSet.BOTTOM, frameView!!.id, ConstraintSet.BOTTOM);
        constraintSet.applyTo(frameView);
    }

    /**
     * Each of these getters queries AppTimeTrace on every access instead of caching; the layout
     * values map to the record's batch fields.
     */
    override val pageRenderCount: Int
        get() = AppTimeTrace.getAppTimeInfo(appid).getPageTimeInfo(pageId).pageRenderCount
    override val pageLayoutCount: Int
        get() = AppTimeTrace.getAppTimeInfo(appid).getPageTimeInfo(pageId).pageBatchCount

    override val pageRenderDuration: Long
        get() = AppTimeTrace.getAppTimeInfo(appid).getPageTimeInfo(pageId).pageRenderTime

    override val pageLayoutDuration: Long
        get() = AppTimeTrace.getAppTimeInfo(appid).getPageTimeInfo(pageId).pageBatchTime
    override val firstPageRenderDuration: Long
        get() = AppTimeTrace.getAppTimeInfo(appid).getPageTimeInfo(pageId).firstPageRenderTime
    override val firstPageLayoutDuration: Long
        get() = AppTimeTrace.getAppTimeInfo(appid).getPageTimeInfo(pageId).firstPageBatchTime
    override val firstRenderStartTime: Long
        get() = AppTimeTrace.getAppTimeInfo(appid).getPageTimeInfo(pageId).firstRenderStartTime
    override val firstLayoutStartTime: Long
        get() = AppTimeTrace.getAppTimeInfo(appid).getPageTimeInfo(pageId).firstLayoutStartTime

    override var animDuration: Long = 0

    override var animationOption: Map<String, Any?>? = null

    // 其余属性初始化完成后再创建 document
    init {
        // The constructor style fills pageStyle before the document is created.
        pageStyle.putAll(style)
        document = UniNativeDocument(this)
    }
}
