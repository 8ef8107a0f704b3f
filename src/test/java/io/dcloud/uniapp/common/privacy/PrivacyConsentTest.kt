/*
 * Drives the privacy dialog that AppLaunchActivity shows before the app, using a config JSON added
 * to the assets and re-read at each launch. The test inspects the CustomRichAlert's views.
 * Accepting goes on to UniPageActivity and is remembered, so later launches show no dialog until
 * the stored version differs from the file's. Refusing once swaps in the second texts, and
 * refusing again finishes the launch.
 */
package io.dcloud.uniapp.common.privacy

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Color
import android.widget.TextView
import io.dcloud.uniapp.AppHost
import io.dcloud.uniapp.R
import io.dcloud.uniapp.appframe.activity.AppLaunchActivity
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class PrivacyConsentTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The app's androidPrivacy.json, given to the assets as a tiny extra apk. */
    @Before
    fun privacyAsset() {
        // Version 2 is what an accepted launch stores. titleLocales supplies the English title,
        // the HTML message shows as plain M, and second holds the texts of the dialog after a
        // first refusal.
        val json = """{"version":"2","prompt":"template","title":"T","titleLocales":{"en":"Privacy"},"message":"<b>M</b>",
            "buttonAccept":"Agree","buttonRefuse":"No","second":{"title":"Sure?","buttonRefuse":"Quit"},
            "styles":{"title":{"color":"#ff0000"}}}"""
        val apk = File.createTempFile("privacy", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/apps/__UNI__05186D0/www/androidPrivacy.json"))
            it.write(json.toByteArray())
        }
        // Adds the zip as an extra asset path through the hidden AssetManager.addAssetPath, so the
        // app's asset reads find the JSON.
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(app.assets, apk.path)
    }

    /** Later tests in this process have no such file. */
    @After
    fun forget() {
        PrivacyManager.androidPrivacyJson = AndroidPrivacyResponse()
    }

    private fun launch(): AppHost {
        val launcher = Robolectric.buildActivity(AppLaunchActivity::class.java)
        PrivacyManager.reInit(launcher.get(), null) // a new process reads the file again
        // The launcher becomes the host's first controller. While the dialog is up it starts
        // nothing else, which is why one controller remains before accepting.
        return AppHost().apply { controllers.add(launcher.setup()); pump(100) }
    }

    private fun view(id: Int): TextView = ShadowDialog.getLatestDialog().findViewById<TextView>(id)!!

    @Test
    fun agreeingGoesOnToTheAppAndIsAskedAgainOnlyForANewVersion() {
        val host = launch()
        assertTrue(ShadowDialog.getLatestDialog() is CustomRichAlert)
        assertEquals("Privacy", view(R.id.uniappx_privacy_title).text.toString())
        assertEquals(Color.RED, view(R.id.uniappx_privacy_title).currentTextColor)
        assertEquals("M", view(R.id.uniappx_privacy_message).text.toString())
        assertEquals("No", view(R.id.uniappx_privacy_refuse).text.toString())
        assertEquals(1, host.controllers.size)
        view(R.id.uniappx_privacy_accept).performClick()
        assertTrue(host.pump().top is UniPageActivity)

        // The second launch goes straight to the page activity with no new dialog. Storing version
        // 1 then makes the file's version 2 new again, so a third dialog-bearing launch shows.
        assertTrue(launch().pump().top is UniPageActivity)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        app.getSharedPreferences(PrivacyManager.privacyConfigSPFile, Context.MODE_PRIVATE).edit()
            .putString(PrivacyManager.privacyVersionConfigKey, "1").commit()
        launch()
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun refusingShowsTheSecondDialogWhoseRefusalEndsTheLaunch() {
        val host = launch()
        // The first refusal keeps the accept text Agree from the top level. The second refusal
        // finishes the launcher and leaves no controllers.
        view(R.id.uniappx_privacy_refuse).performClick()
        assertEquals("Sure?", view(R.id.uniappx_privacy_title).text.toString())
        assertEquals("Quit", view(R.id.uniappx_privacy_refuse).text.toString())
        assertEquals("Agree", view(R.id.uniappx_privacy_accept).text.toString())
        view(R.id.uniappx_privacy_refuse).performClick()
        assertTrue(host.top.isFinishing)
        assertEquals(emptyList<Any>(), host.pump().controllers)
    }
}
