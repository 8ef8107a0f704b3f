package io.dcloud.uniapp.appframe.activity

import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import io.dcloud.uniapp.UniAppActivity
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.UniAppEngineHost
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.appframe.UniPage
import io.dcloud.uniapp.appframe.ui.PageFrameView
import io.dcloud.uniapp.appframe.util.PageAnimationUtil
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.runtime.ResizeEvent
import io.dcloud.uniapp.runtime.Size
import io.dcloud.uniapp.ui.temporary.KeyboardManager
import io.dcloud.uniapp.util.EventDataHelper
import io.dcloud.uniapp.util.UniUtil

/**
 * Hosts one page (extras "appid" and "pageId"): shows its frame with the show animation, turns
 * its own lifecycle into page events and activity states, and reports a close it did not get from
 * the page manager through the host's onPageClose.
 */
class UniPageActivity : UniAppActivity() {
    private var page: UniPage? = null
    private var activityManager: UniActivityManager? = null
    private var shown = false
    private var hidden = false
    private var closing = false

    /** The page while it is not destroyed; a closed page is destroyed after its activity. */
    private val livePage: UniPage?
        get() = page?.takeIf { !it.isDestroy }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become empty ids, which match no app or page and take the early exit
        // below.
        val app = UniAppManager.findApp(intent.getStringExtra("appid") ?: "")
        val pageId = intent.getStringExtra("pageId") ?: ""
        val manager = app?.getActivityManager()
        // Taken before the checks, so a failed open still runs its route callback.
        val pending = manager?.takePendingShow(pageId)
        val page = app?.findPageAllById(pageId) as? UniPage
        if (manager == null || page == null) {
            // Nothing to show; the route still completes.
            pending?.let { UniSDKEngine.getQueueManager().runOnDomQueue { it.callback() } }
            finish()
            return
        }
        this.page = page
        host = app as? UniAppEngineHost
        activityManager = manager
        // Pushed and made top before the content is set, so a page opened from this one starts
        // from here.
        manager.pushActivity(this)
        manager.setTopActivity(this)
        UniUtil.setImmersive(window, app.navigationBarColor)
        // Builds the page's frame and container views through its document.
        page.pageActivity = this
        // Without a container view the activity stays empty but still animates and completes the
        // route.
        page.containerView?.let { setContentView(it) }
        // Shown as the animation starts, so onShow comes before the first layout's onReady.
        shown = true
        dispatchPageEvent("onShow")
        animate(PageAnimationUtil.PAGE_SHOW, pending?.options) {
            page.frameView?.onShowFinish()
            pending?.let { UniSDKEngine.getQueueManager().runOnDomQueue { it.callback() } }
        }
    }

    /** Plays the exit animation, finishes, unloads the page and then runs [callback] on the DOM queue. */
    fun close(options: Map<String, Any?>?, callback: () -> Unit) {
        // Set first: onPause and onDestroy read it, so a close sends neither onHide nor
        // onPageClose.
        closing = true
        animate(PageAnimationUtil.PAGE_CLOSE, options) {
            // A window animation already finished the activity in animate; here finishing is only
            // for the frame animation.
            if (!isFinishing) {
                // Hidden first so the finished exit animation does not snap back.
                page?.frameView?.visibility = View.INVISIBLE
                finish()
                // No window transition, since the frame has already played the exit.
                overridePendingTransition(0, 0)
            }
            // The page is destroyed only after its activity, so livePage still delivers onUnload.
            dispatchPageEvent("onUnload")
            UniSDKEngine.getQueueManager().runOnDomQueue { callback() }
        }
    }

    /**
     * Types with an R.anim resource animate the window (a close finishes here to start it) and end
     * after its duration; the others animate the page frame through PageAnimationUtil.
     */
    private fun animate(animType: Int, options: Map<String, Any?>?, end: () -> Unit) {
        val type = UniUtil.getString(options?.get("animationType")) ?: ""
        val res = PageAnimationUtil.getCurrentAnimation(animType, type)
        val frame = page?.frameView
        // A missing frame also takes this path, and with no resource the end runs after zero
        // delay.
        if (res != 0 || frame == null) {
            if (animType == PageAnimationUtil.PAGE_CLOSE) {
                finish()
                // Must follow finish to set the closing transition: the enter animation belongs to
                // the page beneath, the exit to this one.
                overridePendingTransition(PageAnimationUtil.getRelationAnimation(animType, type), res)
            }
            // End waits for the resource's duration, so a 300 ms animation delays the callback by
            // 300 ms.
            val duration = if (res != 0) AnimationUtils.loadAnimation(this, res).duration else 0L
            Handler(mainLooper).postDelayed({ end() }, duration)
            return
        }
        PageAnimationUtil.startPageAnimation(animType, frame, null, options ?: emptyMap(), object : PageFrameView.PageAnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                end()
            }
        })
    }

    private fun dispatchPageEvent(type: String) {
        // Nothing is sent to a page that is already destroyed.
        livePage?.dispatchPageEvent(type, EventDataHelper.getPageEventData(type))
    }

    override fun onResume() {
        super.onResume()
        activityManager?.setTopActivity(this)
        // The keyboard watch follows the activity on top.
        KeyboardManager.instance.onCreate(this)
        KeyboardManager.instance.startListen()
        livePage?.dispatchActivityState(PageNode.ACTIVITY_STATE_RESUME)
        // Only a page hidden by onPause gets onShow again; the first onShow comes from onCreate.
        if (hidden) {
            hidden = false
            dispatchPageEvent("onShow")
        }
    }

    override fun onPause() {
        super.onPause()
        KeyboardManager.instance.onStop()
        livePage?.dispatchActivityState(PageNode.ACTIVITY_STATE_PAUSE)
        // shown is false when onCreate exited early; closing keeps onHide from preceding onUnload.
        if (shown && !hidden && !closing) {
            hidden = true
            dispatchPageEvent("onHide")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        activityManager?.removeActivity(this)
        val page = page
        // A close that did not go through close(), such as a system finish, is reported to the
        // host.
        if (page != null && !closing) {
            host?.onPageClose(page.pageId, page.pageUrl)
        }
    }

    /** Needs configChanges in the manifest, so the activity (and its page) is not recreated. */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Anything other than landscape, including square or undefined, is reported as portrait.
        val orientation = if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
        // The width and height are in dp, as Configuration gives them.
        livePage?.dispatchPageEvent("onResize", ResizeEvent("onResize", orientation, Size(newConfig.screenWidthDp, newConfig.screenHeightDp)))
    }

    /** Back goes to the app (onBackButton listeners, else the top page closes); on the last page the app quits. */
    override fun onBackPressed() {
        if (closing) {
            // A back press during the exit animation is ignored.
            return
        }
        val host = host ?: return super.onBackPressed()
        if (!host.onBackPressed()) {
            // False means this is the last page; quitting finishes all of the app's activities.
            host.quit()
        }
    }

}
