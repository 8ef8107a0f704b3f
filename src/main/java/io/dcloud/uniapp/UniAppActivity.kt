package io.dcloud.uniapp

import android.app.Activity
import android.view.KeyEvent

import io.dcloud.uniapp.appframe.UniAppEngineHost

/**
 * Base of the app's activities: they show and hide the app, key presses the app consumes stop
 * here, and permission results go to the app host.
 */
open class UniAppActivity : Activity() {
    /** The host of the app this activity belongs to; null until it is known. */
    protected var host: UniAppEngineHost? = null

    /** The app shows when the first of its activities starts. */
    override fun onStart() {
        super.onStart()
        // Before the host is set, for example while the privacy dialog is open, starts are not
        // reported.
        val host = host ?: return
        // Only the start that brings the app to the foreground reports onShow; starts of the app's
        // other activities do not.
        if (host.getActivityManager()?.activityStarted() == true) {
            host.onShow(this)
        }
    }

    /** The app hides when none of its activities is started any more. */
    override fun onStop() {
        super.onStop()
        val host = host ?: return
        // activityStopped decides after a delay whether to hide, so moving between pages does not
        // hide the app.
        host.getActivityManager()?.activityStopped { host.onHide() }
    }

    /** Tracked, so a key whose down is handled reports its long press to onKeyLongPress. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        event.startTracking()
        // The host sees the key first; only keys it does not consume reach the default handling.
        return host?.onKeyDown(keyCode) == true || super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return host?.onKeyUp(keyCode) == true || super.onKeyUp(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        return host?.onKeyLongPress(keyCode) == true || super.onKeyLongPress(keyCode, event)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs after super, so the activity's own handling has already taken place.
        host?.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }
}
