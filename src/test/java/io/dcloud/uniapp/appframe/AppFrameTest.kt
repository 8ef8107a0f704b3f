/*
 * Robolectric tests that drive the whole app through AppHost. Each test launches a fresh app, then
 * acts on the activity, the page, the key helper or the popup manager. It pumps the main looper so
 * the queued DOM and UI work and any activity changes run before it asserts.
 */
package io.dcloud.uniapp.appframe

import android.content.ContextWrapper
import android.view.KeyEvent
import io.dcloud.uniapp.AppHost
import io.dcloud.uniapp.appframe.common.AndroidAppStateManager
import io.dcloud.uniapp.appframe.common.AndroidAppStateManager.AndroidAppState
import io.dcloud.uniapp.appframe.popup.PopupDialog
import io.dcloud.uniapp.runtime.TakeSnapshotOptions
import io.dcloud.uts.utsMapOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Native graphics mode makes views really draw, so the screenshot test gets real PNG bytes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppFrameTest {
    @Test
    fun appHidesShowsRestartsAndQuits() {
        val host = AppHost().launch()
        val states = mutableListOf<Any>()
        val listener: (AndroidAppState) -> Unit = { states.add(it) }
        AndroidAppStateManager.addAppStateListener(listener)
        listOf("onShow", "onHide").forEach { e -> host.app.addEventListener(e) { states.add(e) } }
        // Pausing the only activity yields onAppPause and then onHide; restarting yields
        // onAppResume and then onShow. The expected list shows that the state listener runs before
        // the app event of each change.
        host.controllers.last().pause().stop()
        host.pump()
        host.controllers.last().restart().resume()
        host.pump()
        assertEquals(listOf(AndroidAppState.onAppPause, "onHide", AndroidAppState.onAppResume, "onShow"), states)
        // The first page is kept so the test can show that restartApp builds a new page whose
        // activity becomes the new top.
        val index = host.page
        (host.app as UniAppEngineHost).restartApp()
        host.pump()
        assertTrue(AndroidAppState.onAppDestroy in states)
        assertNotSame(index, host.page)
        assertSame(host.page.pageActivity, host.top)
        host.app.quit()
        // quit is checked without a pump: every activity is already finishing when it returns.
        assertTrue(host.controllers.all { it.get().isFinishing })
        // The manager is reached statically, so the listener is removed to keep it out of later
        // tests.
        AndroidAppStateManager.removeAppStateListener(listener)
    }

    @Test
    fun keysReachListenersWhichMayConsumeThem() {
        val host = AppHost().launch()
        val got = mutableListOf<String>()
        val keys = (host.page as UniPage).app.keyEventHelper
        // Every listener returns true except the one for onKeyUp; the assertions below show that
        // this value becomes dispatchKeyEvent's result.
        listOf("onKeyDown", "onKeyLongPress", "onKeyUp").forEach { type ->
            keys.addEventListener(type) { e: io.dcloud.uniapp.runtime.KeyEvent -> got.add(e.type); type != "onKeyUp" }
        }
        // The arguments are downTime, eventTime, action, key code, repeat count, meta state,
        // device id, scan code and flags.
        val key = { action: Int, repeat: Int, flags: Int -> host.top.dispatchKeyEvent(KeyEvent(0, 0, action, KeyEvent.KEYCODE_A, repeat, 0, 0, 0, flags)) }
        assertTrue(key(KeyEvent.ACTION_DOWN, 0, 0))
        // A repeated down event with FLAG_LONG_PRESS reaches both the onKeyDown and the
        // onKeyLongPress listener, which is why got holds onKeyDown twice.
        assertTrue(key(KeyEvent.ACTION_DOWN, 1, KeyEvent.FLAG_LONG_PRESS))
        assertFalse(key(KeyEvent.ACTION_UP, 0, 0))
        assertEquals(listOf("onKeyDown", "onKeyDown", "onKeyLongPress", "onKeyUp"), got)
    }

    @Test
    fun popupShowsOverPageAnimatedClosesAndBackClosesIt() {
        val host = AppHost().launch()
        val popups = (host.page as UniPage).app.popupManager
        val done = mutableListOf<String>()
        val popup = popups.createPopup(null)
        popup.document.body!!.appendChild(popup.document.createElement("view"))
        popup.show(utsMapOf("animationType" to "slide-in-bottom")) { done.add("shown") }
        host.pump()
        val dialog = ShadowDialog.getLatestDialog() as PopupDialog
        assertTrue(dialog.isShowing)
        // The dialog's context wraps the top activity, so the popup shows over the current page.
        assertSame(host.top, (dialog.context as ContextWrapper).baseContext)
        popup.close(utsMapOf("animationType" to "slide-out-bottom")) { done.add("closed") }
        host.pump()
        assertEquals(listOf("shown", "closed"), done)
        assertFalse(dialog.isShowing)

        val second = popups.createPopup(null)
        second.show(null) { done.add("shown") }
        host.pump()
        assertEquals(listOf("shown", "closed", "shown"), done)
        val secondDialog = ShadowDialog.getLatestDialog()
        // Pressing back on a shown popup closes it and removes it from the manager, so
        // findPopupById returns null.
        secondDialog.onBackPressed()
        host.pump()
        assertFalse(secondDialog.isShowing)
        assertNull(popups.findPopupById(second.popupId))
        val third = popups.createPopup(null)
        third.show(null) {}
        host.pump()
        // A close with animationType "none" still runs its callback.
        third.close(utsMapOf("animationType" to "none")) { done.add("closed") }
        host.pump()
        assertEquals("closed", done.last())
    }

    @Test
    fun screenshotsWritePngsOrFail() {
        val host = AppHost().launch()
        val got = mutableListOf<String>()
        host.page.viewToTempFilePath(ViewToTempFilePathOptions(path = "shot", success = { got.add(it.tempFilePath) }))
        host.document.body!!.takeSnapshot(TakeSnapshotOptions(success = { got.add(it.path) }))
        host.pump()
        // The same path again with overwrite = false fails, and its message lands in got[2].
        host.page.viewToTempFilePath(ViewToTempFilePathOptions(path = "shot", overwrite = false, fail = { got.add(it.errMsg) }))
        host.pump()
        // Only the first two entries are file paths; bytes 1 to 3 of a PNG file spell "PNG".
        got.take(2).forEach { assertEquals("PNG", String(File(it).readBytes(), 1, 3)) }
        // An id that matches no element fails with "View not found".
        host.page.viewToTempFilePath(ViewToTempFilePathOptions(id = "none", fail = { got.add(it.errMsg) }))
        host.pump()
        assertEquals("Screenshot already exist", got[2])
        assertEquals("View not found", got[3])
    }
}
