/*
 * Covers an app id that has no resources. initApp still registers the host under that id, but the
 * host has no page manager. A normal build only logs the failure; with APKConfig.DEBUG set, a
 * dialog that cannot be cancelled appears, and its OK button finishes the launch activity.
 */
package io.dcloud.uniapp.appframe

import android.app.AlertDialog
import android.content.DialogInterface
import io.dcloud.uniapp.R
import io.dcloud.uniapp.appframe.activity.AppLaunchActivity
import io.dcloud.uniapp.util.APKConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppLoadFailureTest {
    /**
     * APKConfig.DEBUG is shared static state, so it is reset after each test to keep the debug
     * case from leaking into the next one.
     */
    @After
    fun debugOff() {
        APKConfig.DEBUG = false
    }

    private fun loadMissingApp(): Pair<AppLaunchActivity, UniAppEngineHost> {
        // The activity is only created, and initApp is called on a host built here, so the failure
        // comes from this call alone.
        val activity = Robolectric.buildActivity(AppLaunchActivity::class.java).create().get()
        val host = UniAppEngineHost(activity.application)
        host.initApp(activity, "__UNI__MISSING")
        return activity to host
    }

    @Test
    fun missingConfigRegistersHostWithoutAppAndLogs() {
        val (_, host) = loadMissingApp()
        assertSame(host, UniAppManager.findApp("__UNI__MISSING"))
        assertNull(host.getPageManager())
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("Failed to initialize the resource") })
        // Without DEBUG no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun debugBuildShowsNonCancelableDialogWhoseOkFinishes() {
        APKConfig.DEBUG = true
        val (activity, _) = loadMissingApp()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.uniappx_app_load_error_tips), shadowOf(dialog).message)
        // A dialog that cannot be cancelled cannot be dismissed by back, which leaves OK as the
        // only way out.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs whatever the click posted to the main looper before checking that the activity is
        // finishing.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
