package io.dcloud.uts

import android.util.Log

/**
 * The script console, written to the Android log.
 */
object console {
    /**
     * The arguments are joined with spaces; a Throwable is written with its stack trace.
     */
    fun error(vararg a: Any?) {
        // Any other value, null included, goes through toString, so null is written as "null".
        Log.e("console", a.joinToString(" ") { if (it is Throwable) Log.getStackTraceString(it) else it.toString() })
    }
}
