// The crash report server is outside this program: commitErrorLog is a plain stand-in for the
// upload that only logs the report and sends nothing.
package io.dcloud.uniapp.util

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.net.URLEncoder

/**
 * Crash reports. Native crash dumps kept under uni-crash/native are reported on the next start.
 */
object NativeCrashManager {
    private const val TAG = "NativeCrashManager"
    private const val NATIVE_DIRECTORY = "uni-crash/native"

    /** Prepares the folder where native crash dumps are kept. */
    fun initNativeCrash(ctx: Context) {
        File(ctx.externalCacheDir, NATIVE_DIRECTORY).mkdirs()
    }

    /** Reports each kept native crash dump, then deletes it. */
    fun uploadNativeUncaughtException(ctx: Context) {
        val dumps = File(ctx.externalCacheDir, NATIVE_DIRECTORY).listFiles() ?: return
        for (dump in dumps) {
            val buffer = StringBuffer()
            commitBaseUncatchInfo(ctx, buffer)
            buffer.append("&etype=2&log=" + URLEncoder.encode(dump.readText(), "utf-8"))
            commitErrorLog(buffer.toString())
            dump.delete()
        }
    }

    /** Appends the app and device fields as a query string, without a leading "&". */
    fun commitBaseUncatchInfo(ctx: Context, buffer: StringBuffer) {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        val fields = linkedMapOf(
            "pn" to ctx.packageName,
            "pv" to (info.versionName ?: ""),
            "md" to Build.MODEL,
            "os" to Build.VERSION.SDK_INT.toString(),
            "t" to System.currentTimeMillis().toString()
        )
        buffer.append(fields.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "utf-8") })
    }

    /** Stand-in for the upload: the report is logged only. */
    fun commitErrorLog(data: String) {
        Log.e(TAG, "crash report: $data")
    }
}
