/*
 * Keeps one pending callback per request code: requestPermissions stores it and then asks the
 * activity, and onRequestPermissionsResult removes it and runs it.
 */
package io.dcloud.uniapp.util

import android.app.Activity
import java.util.concurrent.ConcurrentHashMap

/**
 * Runtime permission requests: the activity's result goes to the callback of its request code.
 */
object PermissionUtils {
    private val pending = ConcurrentHashMap<Int, (permissions: Array<String>, grantResults: IntArray) -> Unit>()

    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int, callback: (permissions: Array<String>, grantResults: IntArray) -> Unit) {
        pending[requestCode] = callback
        activity.requestPermissions(permissions, requestCode)
    }

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Removing before invoking runs each callback at most once, and an unknown or already
        // handled code does nothing.
        pending.remove(requestCode)?.invoke(permissions, grantResults)
    }
}
