package io.dcloud.uniapp.util

import android.content.Context
import android.os.Build
import android.util.Log
import java.net.URLEncoder

/**
 * Crash reports. Native crash capture and the report server are outside this program:
 * commitErrorLog is a stand-in for the upload that only logs the report; nothing is sent.
 */
object NativeCrashManager {
    private const val TAG = "NativeCrashManager"

    /** No native crash capture here. */
    fun initNativeCrash(ctx: Context) {
    }

    /** No native crash reports are kept here, so there is nothing to send. */
    fun uploadNativeUncaughtException(ctx: Context) {
    }

    /** Appends the app and device fields as a query string, without a leading "&". */
    fun commitBaseUncatchInfo(ctx: Context, buffer: StringBuffer) {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // A linked map keeps this field order in the query string.
        val fields = linkedMapOf(
            "pn" to ctx.packageName,
            "pv" to (info.versionName ?: ""),
            "md" to Build.MODEL,
            "os" to Build.VERSION.SDK_INT.toString(),
            "t" to System.currentTimeMillis().toString()
        )
        // Values are URL-encoded, spaces as "+": a model "A B" gives "md=A+B". Any separator
        // before these fields is up to the caller.
        buffer.append(fields.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "utf-8") })
    }

    /** Stand-in for the upload: the report is logged only. */
    fun commitErrorLog(data: String) {
        // The whole report goes to the log as one error line.
        Log.e(TAG, "crash report: $data")
    }
}
