/*
 * Drives input and textarea elements through their UniEditText view. It covers a value set from
 * the DOM, focus, typing, the done action, reset and blur, and the keyboard-height events and page
 * shift that follow a shrunk display. Each test builds one field pinned 10px from the body's
 * bottom; its listeners append to seen in arrival order, so asserts on seen check both which
 * events fire and in what order. keyboard fakes a soft keyboard by shortening the default display
 * and firing a global layout.
 */
package io.dcloud.uniapp.ui

import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
import android.view.inputmethod.EditorInfo
import io.dcloud.uniapp.AppHost
import io.dcloud.uniapp.appframe.ui.RenderContainer
import io.dcloud.uniapp.runtime.Event
import io.dcloud.uniapp.runtime.InputEvent
import io.dcloud.uniapp.runtime.InputKeyboardHeightChangeEvent
import io.dcloud.uniapp.runtime.TextareaLineChangeEvent
import io.dcloud.uniapp.dom.node.UniFormControlElement
import io.dcloud.uniapp.ui.view.input.UniEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay

@RunWith(RobolectricTestRunner::class)
class InputComponentTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own launched host and an
     * empty seen list.
     */
    private val host = AppHost().launch()
    private val seen = mutableListOf<String>()

    /**
     * The field is laid out and pumped before it is returned, so its UniEditText already exists
     * when the caller looks it up.
     */
    private fun field(tag: String) = host.document.createElement(tag).apply {
        style.setProperty("position", "absolute")
        style.setProperty("bottom", "10px")
        style.setProperty("width", "200px")
        style.setProperty("height", "40px")
        addEventListener("input") { e: InputEvent -> seen.add("input ${e.detail.value}") }
        addEventListener("linechange") { e: TextareaLineChangeEvent -> seen.add("linechange ${e.detail.lineCount}") }
        addEventListener("keyboardheightchange") { e: InputKeyboardHeightChangeEvent -> seen.add("keyboard ${e.detail.height}") }
        listOf("focus", "blur", "confirm").forEach { type -> addEventListener(type) { _: Event -> seen.add(type) } }
        host.document.body!!.appendChild(this)
        host.document.notifyLayout()
        host.pump()
    }

    /** Shrinks the window's visible frame by [height] px (0 closes the keyboard). */
    private fun keyboard(height: Int) {
        val decor = host.top.window.decorView
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(decor.height - height)
        // The global-layout dispatch is what prompts listeners to re-measure after the display
        // change; pump(300) gives the page shift that follows time to run.
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        host.pump(300)
    }

    @Test
    fun inputValueFocusTypingConfirmBlurResetAndKeyboard() {
        // The cast exposes value, focus and reset on the DOM side.
        val node = field("input") as UniFormControlElement<String>
        val view = host.views().filterIsInstance<UniEditText>().single()
        node.value = "ab"
        node.focus()
        host.pump()
        assertEquals("ab", view.text.toString())
        assertTrue(view.hasFocus())
        // Text appended to the view counts as typing and must come back as an input event carrying
        // abc.
        view.text.append("c")
        val page = host.views().filterIsInstance<RenderContainer>().single()
        // The event below reports 176 for this 200px keyboard: 200 minus the 24px status bar.
        keyboard(200)
        // The field's bottom meets the keyboard's top; KeyboardManager counts the 24 px status bar as visible.
        assertEquals(470 - 176, IntArray(2).also(view::getLocationOnScreen)[1] + view.height)
        keyboard(0)
        // Closing the keyboard must put the page back at no translation.
        assertEquals(0f, page.translationY)
        // The done action gives confirm; reset then clears the text, and the expected order puts
        // blur after confirm.
        view.onEditorAction(EditorInfo.IME_ACTION_DONE)
        node.reset()
        host.pump()
        assertEquals("", view.text.toString())
        assertTrue(!view.hasFocus())
        assertEquals(listOf("focus", "input abc", "keyboard 176.0", "keyboard 0.0", "confirm", "blur"), seen)
        // An activity declared adjustPan (with a state flag) pans its window itself: the page is left alone.
        host.top.window.setSoftInputMode(SOFT_INPUT_ADJUST_PAN or SOFT_INPUT_STATE_HIDDEN)
        host.controllers.last().pause().resume()
        node.focus()
        host.pump()
        keyboard(200)
        // translationY stays 0 and focus is still the last event, so the 200px shrink sent no
        // keyboard event this time.
        assertEquals(listOf(0f, "focus"), listOf(page.translationY, seen.last()))
    }

    @Test
    fun textareaSendsLinechange() {
        field("textarea")
        val view = host.views().filterIsInstance<UniEditText>().single()
        // One append holding a newline yields a single input event and then linechange with 2
        // lines.
        view.text.append("a\nb")
        host.pump()
        assertEquals(listOf("input a\nb", "linechange 2"), seen)
    }
}
