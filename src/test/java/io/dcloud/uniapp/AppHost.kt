package io.dcloud.uniapp

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniapp.appframe.IAppDelegate
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.appframe.activity.AppLaunchActivity
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import io.dcloud.uniapp.runtime.IDocument
import io.dcloud.uniapp.runtime.IPage
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * The Android host's part under Robolectric: starts the launcher, starts each activity the app asks
 * for (pausing the one below), drives finished activities to destroyed (resuming the one below),
 * and runs the main looper, where the app's single-thread DOM and UI queues live.
 */
class AppHost {
    val controllers = mutableListOf<ActivityController<out Activity>>()

    fun launch(): AppHost {
        controllers.add(Robolectric.buildActivity(AppLaunchActivity::class.java).setup())
        return pump()
    }

    /** Runs the looper for [ms] of app time in frames, handling activity starts and finishes. */
    fun pump(ms: Long = 1000): AppHost {
        var left = ms
        do {
            // Each step advances the main looper by one 16 ms frame; pump(0) still runs one frame,
            // because the loop tests at the end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            left -= 16
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            // Reading nextStartedActivity consumes the intent; only page activities are built
            // here, and any other start is dropped.
            if (next != null && next.component?.className == UniPageActivity::class.java.name) {
                // The topmost unfinished activity is paused and stopped, as it would be when a new
                // page covers it.
                controllers.lastOrNull { !it.get().isFinishing }?.pause()?.stop()
                controllers.add(Robolectric.buildActivity(UniPageActivity::class.java, next).setup())
            }
            // filter makes a copy, so removing from controllers inside forEach is allowed; the
            // activity below each destroyed one is restarted and resumed.
            controllers.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach {
                it.pause().stop().destroy()
                controllers.remove(it)
                controllers.lastOrNull()?.restart()?.resume()
            }
        } while (left > 0)
        return this
    }

    /**
     * Throws when no activity has been launched.
     */
    val top: Activity
        get() = controllers.last().get()

    val pageActivity: UniPageActivity
        get() = top as UniPageActivity

    val app: IAppDelegate
        get() = UniAppManager.findApp("__UNI__05186D0")!!

    /** The page on top of the app's page stack, and its document. */
    val page: IPage
        get() = app.getPageManager()!!.getTopPage()!!

    val document: IDocument
        get() = page.document

    /** Every view in the top activity's window, parents before children. */
    fun views(): List<View> = tree(top.window.decorView)

    private fun tree(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { tree(view.getChildAt(it)) } else emptyList()
}
