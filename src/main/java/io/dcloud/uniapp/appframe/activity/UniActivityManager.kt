package io.dcloud.uniapp.appframe.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.util.PageAnimationUtil
import io.dcloud.uniapp.runtime.IPage
import io.dcloud.uniapp.util.EventDataHelper
import io.dcloud.uniapp.util.UniUtil

/**
 * The activities of one app, oldest first (the launch activity, then one UniPageActivity per
 * shown page). Page routes run their callback on the DOM queue once the page has shown or closed.
 */
class UniActivityManager(private val context: Context, private val appid: String) {
    /**
     * Order matters: restart keeps the first entry and finishes all the others.
     */
    private val activities = mutableListOf<Activity>()
    private var top: Activity? = null
    private val pendingShows = mutableMapOf<String, PendingShow>()

    /**
     * Holds a route's options and callback until the page's activity takes them in onCreate.
     */
    class PendingShow(val options: Map<String, Any?>?, val callback: () -> Unit)

    val topActivity: Activity?
        get() = top

    fun setTopActivity(activity: Activity) {
        top = activity
    }

    fun pushActivity(activity: Activity) {
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
        // When the top activity leaves, the newest remaining one takes its place until another
        // resumes.
        if (top === activity) {
            top = activities.lastOrNull()
        }
    }

    /** Started activities and whether the app counts as shown. */
    private var started = 0
    private var shown = false

    /** True when this start brings the app to the foreground. */
    fun activityStarted(): Boolean {
        // Yields true only for the first start since the app was last hidden.
        started++
        return !shown.also { shown = true }
    }

    /**
     * An activity stops when another opens over it or it closes onto one, which starts right
     * after; the app hides only if none has started again by [HIDE_DELAY].
     */
    fun activityStopped(hide: () -> Unit) {
        // Opening page B over A starts B (started 2) before A stops (1); leaving the app takes
        // started to 0, and hide runs 700 ms later.
        started--
        Handler(Looper.getMainLooper()).postDelayed({
            // Checked again after the delay: a start in the meantime raises started, so the app is
            // not hidden.
            if (started == 0 && shown) {
                shown = false
                hide()
            }
        }, HIDE_DELAY)
    }

    /**
     * The launch activity is not counted.
     */
    fun pageCount(): Int = activities.count { it is UniPageActivity }

    /**
     * Starts the page's activity from the top activity; an R.anim transition is set here when the
     * animation type has one, otherwise the page activity animates its own view.
     */
    fun startPageActivity(page: IPage, options: Map<String, Any?>?, callback: () -> Unit) {
        UniSDKEngine.getQueueManager().runOnUIQueue {
            // Stored before the activity starts, so its onCreate finds the request.
            pendingShows[page.pageId] = PendingShow(options, callback)
            val from = top
            val intent = Intent(from ?: context, UniPageActivity::class.java)
                .putExtra("appid", appid)
                .putExtra("pageId", page.pageId)
            if (from == null) {
                // Starting an activity from a non-activity context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            (from ?: context).startActivity(intent)
            // An empty string when options has no animationType.
            val type = UniUtil.getString(options?.get("animationType")) ?: ""
            // Must follow startActivity to apply to this transition; without a source activity no
            // transition is set.
            from?.overridePendingTransition(
                PageAnimationUtil.getCurrentAnimation(PageAnimationUtil.PAGE_SHOW, type),
                PageAnimationUtil.getRelationAnimation(PageAnimationUtil.PAGE_SHOW, type)
            )
        }
    }

    /** The show request of a page, taken once by its activity. */
    fun takePendingShow(pageId: String): PendingShow? = pendingShows.remove(pageId)

    /**
     * Plays the exit animation and finishes the page's activity. A page whose activity is gone or
     * finishing is unloaded at once.
     */
    fun closePageActivity(page: IPage, options: Map<String, Any?>?, callback: () -> Unit) {
        UniSDKEngine.getQueueManager().runOnUIQueue {
            val activity = page.pageActivity
            if (activity != null && !activity.isFinishing) {
                activity.close(options, callback)
            } else {
                page.dispatchPageEvent("onUnload", EventDataHelper.getPageEventData("onUnload"))
                UniSDKEngine.getQueueManager().runOnDomQueue { callback() }
            }
        }
    }

    fun finishAll() {
        // Iterates a copy, because finished activities remove themselves from the list.
        activities.toList().forEach { it.finish() }
    }

    /** Finishes every page activity and recreates the launch activity, which loads the app anew. */
    fun restart() {
        // Relies on the first entry being the launch activity.
        activities.drop(1).forEach { it.finish() }
        activities.firstOrNull()?.recreate()
    }

    companion object {
        /**
         * In milliseconds; long enough to span a page transition so the app does not hide in
         * between.
         */
        const val HIDE_DELAY = 700L
    }
}
