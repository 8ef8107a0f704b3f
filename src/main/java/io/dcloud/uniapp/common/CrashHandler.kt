/*
 * Installs a handler for uncaught Java exceptions and starts native crash handling. When an
 * exception escapes, the handler writes a local log of device Build fields plus the stack trace
 * under the external cache directory. It then prints the exception to the console, sends a report
 * through NativeCrashManager, waits three seconds and kills the process. Each call to
 * catchUncaughtException also asks NativeCrashManager to upload native crash data.
 */
package io.dcloud.uniapp.common

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Process
import io.dcloud.uniapp.util.LogUtils
import io.dcloud.uniapp.util.NativeCrashManager
import io.dcloud.uts.console
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.reflect.Field
import java.net.URLEncoder
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CrashHandler {
    companion object {
        /**
         * Resolved relative to context.externalCacheDir when a log file is written.
         */
        private const val CRASH_DIRECTORY: String = "uni-crash/java"
        /**
         * Guards the one-time setup, so repeat calls to catchUncaughtException only trigger the
         * native upload.
         */
        private var sInited: Boolean = false

        /**
         * When true, each crash is also written to a local file before it is reported.
         */
        private var SAVE_CRASH_LOG: Boolean = true

        /**
         * The hyphenated pattern keeps spaces and colons out of the log file name.
         */
        @SuppressLint("SimpleDateFormat")
        private val formatter: DateFormat =
            SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINESE)

        fun catchUncaughtException(context: Context) {
            if (!sInited) {
                try {
                    // A failure here is ignored so the Java handler below is still installed.
                    NativeCrashManager.initNativeCrash(context)
                } catch (e: Throwable) {
                }
                // Replaces any earlier default handler without keeping it, so that handler is
                // never called after this one.
                Thread.setDefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler { thread, ex ->

                    if (SAVE_CRASH_LOG) {
                        saveCrashException(context, ex)
                    }

                    try {
                        console.error(ex)
                        commitCrashException(context, ex)
                        // Pauses three seconds before the kill below, giving the report time to go
                        // out.
                        Thread.sleep(3000)
                    } catch (e: Exception) {
                        LogUtils.e("UncaughtExceptionHandler", "commitUncatchException")
                    }
                    LogUtils.e("UncaughtExceptionHandler", ex.toString())
                    // Ends the process directly, so the system's own crash handling never runs.
                    Process.killProcess(Process.myPid())
                })
                sInited = true
            }

            NativeCrashManager.uploadNativeUncaughtException(context)
        }

        /**
         * Builds a query-style string: base fields from NativeCrashManager, then etype and the
         * URL-encoded stack trace.
         */
        private fun commitCrashException(context: Context, ex: Throwable) {
            val stringWriter: StringWriter = StringWriter()
            ex.printStackTrace(PrintWriter(stringWriter))
            val exceptionInfo: String = stringWriter.toString()

            val buffer = StringBuffer()
            NativeCrashManager.commitBaseUncatchInfo(context, buffer)

            buffer.append("&etype=" + 1)
            // Encoding keeps newlines and ampersands in the trace from breaking the key=value
            // pairs.
            buffer.append("&log=" + URLEncoder.encode(exceptionInfo, "utf-8"))
            NativeCrashManager.commitErrorLog(buffer.toString())
        }

        /**
         * save the java exception to log file
         */
        private fun saveCrashException(context: Context, ex: Throwable) {
            try {
                // Reads every declared field of android.os.Build by reflection to record device
                // details.
                val clazz: Class<*> = Build::class.java
                val fields: Array<Field> = clazz.declaredFields
                val sb: StringBuffer = StringBuffer()
                for (field in fields) {
                    try {
                        field.isAccessible = true
                        sb.append(
                            field.getName().toString() + ":" + field.get(null).toString() + "\n"
                        )
                    } catch (e: Exception) {
                    }
                }
                val exceptionStr: String = LogUtils.getStackTrace(ex)
                val dir: File = File(context.externalCacheDir, CRASH_DIRECTORY)
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                val time: Long = System.currentTimeMillis()
                val dateStr: String = formatter.format(Date())
                // The millisecond time keeps names distinct within one second, giving
                // crash_<millis>_<yyyy-MM-dd-HH-mm-ss>.log.
                val filename: String = "crash_" + time + "_" + dateStr + ".log"
                val file: File = File(dir.absolutePath, filename)
                val fos: FileOutputStream = FileOutputStream(file)
                fos.write(sb.append(exceptionStr).toString().toByteArray(charset("UTF-8")))
                fos.flush()
                fos.close()
            } catch (ioe: Exception) {
                ioe.printStackTrace()
            }
        }
    }
}
