/*
 * Renders a rich-text element from a JSON nodes list holding a styled span, an image and a link,
 * and checks the single TextView it produces. The checks cover the plain text, a red colour span
 * over the first characters, an image span as wide as its width attribute, and itemclick events
 * from tapping the image and the link. tap turns a character offset into layout coordinates, so
 * each touch lands on a chosen item.
 */
package io.dcloud.uniapp.ui

import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.widget.TextView
import io.dcloud.uniapp.AppHost
import io.dcloud.uniapp.runtime.RichTextItemClickEvent
import io.dcloud.uniapp.ui.view.rich_text.span.ImgSpan
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RichTextTest {
    @Test
    fun nodesShowAsStyledTextWithImagesAndTapsSendItemclick() {
        val host = AppHost().launch()
        val clicks = mutableListOf<String>()
        host.document.createElement("rich-text").apply {
            style.setProperty("width", "300px")
            style.setProperty("height", "200px")
            // &nbsp; becomes U+00A0, the image stands as one U+FEFF character, and newlines
            // separate the three items.
            setAttribute("nodes", """[{"name":"span","attrs":{"style":"color: #ff0000; font-size: 20px"},"children":[{"text":"Hi&nbsp;there"}]},
                {"name":"img","attrs":{"src":"/static/a.png","width":"30","height":"20","ref":"pic"}},
                {"name":"a","attrs":{"href":"https://x.cn","ref":"link"},"children":[{"text":"go"}]}]""")
            addEventListener("itemclick") { e: RichTextItemClickEvent -> clicks.add("${e.detail.ref} ${e.detail.src} ${e.detail.href}") }
            host.document.body!!.appendChild(this)
        }
        host.document.notifyLayout()
        host.pump()
        // The view is picked by its text starting with "Hi".
        val view = host.views().filterIsInstance<TextView>().single { it.text.startsWith("Hi") }
        val text = view.text as Spanned
        assertEquals("Hi\u00a0there\n\uFEFF\ngo", text.toString())
        assertEquals(Color.RED, text.getSpans(0, 2, ForegroundColorSpan::class.java).single().foregroundColor)
        // getSize returns the image span's width, 30, taken from the width attribute.
        assertEquals(30, text.getSpans(0, text.length, ImgSpan::class.java).single().getSize(Paint(), text, 0, 0, null))
        fun tap(offset: Int) {
            val line = view.layout.getLineForOffset(offset)
            // x is one pixel past the character's leading edge, plus padding, and y is the line's
            // vertical middle, so the hit lands on that character.
            val x = view.layout.getPrimaryHorizontal(offset) + 1 + view.totalPaddingLeft
            val y = (view.layout.getLineTop(line) + view.layout.getLineBottom(line)) / 2f + view.totalPaddingTop
            val t = SystemClock.uptimeMillis()
            // A down and an up at the same time and place make one tap.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0))
        }
        tap(text.indexOf('\uFEFF'))
        tap(text.indexOf("go"))
        host.pump()
        // The image reports its ref and src, and the link its ref and href; a field an item does
        // not have shows as null.
        assertEquals(listOf("pic /static/a.png null", "link null https://x.cn"), clicks)
    }
}
