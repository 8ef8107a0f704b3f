/*
 * Checks CrashHandler's uncaught-exception path. After the handler is installed, an exception
 * handed to the default handler writes one log file under the external cache's uni-crash/java
 * folder. It also logs a report under the NativeCrashManager tag and kills the process.
 */
package io.dcloud.uniapp.common

import android.os.Process
import io.dcloud.uniapp.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CrashHandlerTest {
    @Test
    fun uncaughtExceptionIsWrittenToTheCrashLogAndReported() {
        AppHost().launch()
        // Earlier tests in this sandbox installed the handler with their own application: install it anew.
        CrashHandler::class.java.getDeclaredField("sInited").apply { isAccessible = true }.setBoolean(null, false)
        CrashHandler.catchUncaughtException(RuntimeEnvironment.getApplication())
        val crash = IllegalStateException("boom")
        // The installed handler is called directly instead of throwing, so the test thread lives
        // on and the kill is only recorded by ShadowProcess.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

        val dir = File(RuntimeEnvironment.getApplication().externalCacheDir, "uni-crash/java")
        val log = dir.listFiles()!!.single()
        assertTrue(log.name, log.name.matches(Regex("crash_\\d+_\\d{4}(-\\d\\d){5}\\.log")))
        assertTrue(log.readText().contains("java.lang.IllegalStateException: boom"))
        val report = ShadowLog.getLogsForTag("NativeCrashManager").single().msg
        // The report carries etype 1 and the trace's first line form-encoded: colon as %3A, space
        // as +, newline as %0A.
        assertTrue(report, report.contains("&etype=1&log=java.lang.IllegalStateException%3A+boom%0A"))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
