/*
 * Checks that an image element loads a local PNG and reports the decoded pixel size through a load
 * event. It also checks that a source that does not exist sends an error event with a message, and
 * that mode aspectFill becomes Fresco's centre-crop scale type. The test writes a bitmap into the
 * activity's cache directory and builds two 60 by 40 image elements that differ only in src. It
 * then pumps the host until both events have arrived.
 */
package io.dcloud.uniapp.ui

import android.graphics.Bitmap
import com.facebook.drawee.drawable.ScalingUtils
import io.dcloud.uniapp.AppHost
import io.dcloud.uniapp.runtime.ImageErrorEvent
import io.dcloud.uniapp.runtime.ImageLoadEvent
import io.dcloud.uniapp.ui.view.image.UniImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageComponentTest {
    @Test
    fun imageLoadsAFileWithItsModeAndReportsSizeOrError() {
        val host = AppHost().launch()
        val png = File(host.top.cacheDir, "a.png")
        // The PNG is 30x20, and that size, not the element's 60x40 box, is what the load event
        // must report.
        png.outputStream().use { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val events = mutableListOf<String>()
        fun image(src: String) = host.document.createElement("image").apply {
            style.setProperty("width", "60px")
            style.setProperty("height", "40px")
            setAttribute("mode", "aspectFill")
            addEventListener("load") { e: ImageLoadEvent -> events.add("load ${e.detail.width}x${e.detail.height}") }
            addEventListener("error") { e: ImageErrorEvent -> events.add("error ${e.detail.errMsg.isNotEmpty()}") }
            setAttribute("src", src)
            host.document.body!!.appendChild(this)
        }
        image("file://${png.path}")
        image("file://${png.path}.missing")
        host.document.notifyLayout()
        // Fresco decodes on its own threads: give them real time.
        repeat(300) { if (events.size < 2) { Thread.sleep(100); host.pump(100) } }
        // Both lists are sorted because the two loads finish in no fixed order.
        assertEquals(listOf("error true", "load 30x20").sorted(), events.sorted())
        // first() takes either image view; both were given mode aspectFill, so either shows the
        // scale type.
        val view = host.views().filterIsInstance<UniImageView>().first()
        assertEquals(ScalingUtils.ScaleType.CENTER_CROP, view.hierarchy.actualImageScaleType)
        assertTrue(view.width > 0)
    }
}
