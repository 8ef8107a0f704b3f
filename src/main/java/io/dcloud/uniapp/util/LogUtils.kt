package io.dcloud.uniapp.util

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Logging. Errors are always written; debug lines only in a debug build.
 */
object LogUtils {
    private const val TAG = "LogUtils"

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    fun d(tag: String, msg: String) {
        // DEBUG is read on every call, so a change at run time takes effect at once.
        if (APKConfig.DEBUG) {
            Log.d(tag, msg)
        }
    }

    /**
     * The full trace, with causes.
     */
    fun getStackTrace(t: Throwable): String {
        val writer = StringWriter()
        t.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }
}
