/*
 * Checks when DebugManger starts the IDE's LocalServer, whose latest instance is kept in
 * LocalServer.last. A debug-build launch of AppLaunchActivity starts a server at the intent's ip
 * and port extras. A release build starts nothing. A debug start given an empty app id and no port
 * extra takes ip and port from the debug_info JSON in the external cache.
 */
package io.dcloud.uniapp.common.debug

import android.content.Intent
import io.dcloud.debug.LocalServer
import io.dcloud.uniapp.appframe.activity.AppLaunchActivity
import io.dcloud.uniapp.util.APKConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DebugMangerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ideIntent = Intent(app, AppLaunchActivity::class.java).putExtra("ip", "127.0.0.1").putExtra("port", "9000")

    /**
     * The debug flag and the recorded server are static, so they are reset after each test to keep
     * the next one in release mode with no server.
     */
    @After
    fun releaseBuild() {
        APKConfig.DEBUG = false
        LocalServer.last = null
    }

    @Test
    fun debugBuildLaunchStartsTheIdeServerAtTheIntentsAddress() {
        APKConfig.DEBUG = true
        Robolectric.buildActivity(AppLaunchActivity::class.java, ideIntent).setup()
        val server = LocalServer.last!!
        assertEquals("127.0.0.1:9000", server.ip + ":" + server.port)
        assertTrue(server.started)
    }

    @Test
    fun releaseBuildStartsNothingAndDebugBuildFallsBackToTheDebugInfoFile() {
        DebugManger(app).start("__UNI__05186D0", ideIntent)
        assertNull(LocalServer.last)

        APKConfig.DEBUG = true
        File(app.externalCacheDir, "debug_info").writeText("""{"ip":"localhost","port":"8090"}""")
        DebugManger(app).start("", Intent().putExtra("ip", "127.0.0.1"))
        assertEquals("localhost:8090", LocalServer.last!!.ip + ":" + LocalServer.last!!.port)
    }
}
