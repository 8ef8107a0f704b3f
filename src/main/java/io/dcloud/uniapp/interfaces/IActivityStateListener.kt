package io.dcloud.uniapp.interfaces

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Receives the host activity's lifecycle callbacks.
 */
interface IActivityStateListener {
    /** Returns true when the back press was handled. */
    fun onBackPressed(): Boolean

    /**
     * The first callback; the others follow it.
     */
    fun onCreate(activity: Activity, savedInstanceState: Bundle?)

    fun onResume()

    fun onStart()

    fun onStop()

    fun onPause()

    fun onDestroy()

    /**
     * Forwarded from the activity's permission result.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)

    fun onNewIntent(intent: Intent?)
}
