/*
 * Launches the app and checks that its page shows a heading and 100 sliders starting at 50. The
 * sliders sit in four columns of 25 and share one value. The drag test feeds touch events to one
 * slider, pumps the host, and checks that every slider follows both while dragging and after
 * release.
 */
package uni.UNI05186D0

import android.os.SystemClock
import android.view.MotionEvent
import io.dcloud.uniapp.AppHost
import io.dcloud.uniapp.framework.SliderView
import io.dcloud.uniapp.ui.view.text.UniTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SliderPageTest {
    @Test
    fun launchShowsPageHeadAndFourColumnsOf25SlidersAt50() {
        val views = AppHost().launch().views()
        val texts = views.filterIsInstance<UniTextView>().map { it.textLayout?.text.toString() }
        assertTrue(texts.toString(), "slider 滑块 x 100" in texts)
        val sliders = views.filterIsInstance<SliderView>()
        assertEquals(100, sliders.size)
        assertTrue(sliders.all { it.value == 50.0 && it.showValue && it.width > 0 })
        // Sliders are grouped by their window x coordinate, so each group is one column.
        val columns = sliders.groupBy { IntArray(2).also(it::getLocationInWindow)[0] }
        assertEquals(4, columns.size)
        assertTrue(columns.values.all { it.size == 25 })
    }

    @Test
    fun draggingOneSliderMovesAllHundred() {
        val host = AppHost().launch()
        val sliders = host.views().filterIsInstance<SliderView>()
        // Any slider could be dragged; the check is that the other 99 copy its value.
        val slider = sliders[7]
        val y = slider.height / 2f
        val t = SystemClock.uptimeMillis()
        // All events reuse the same down and event time t, at the slider's vertical middle.
        fun touch(action: Int, x: Float) = slider.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, slider.width * 0.5f)
        touch(MotionEvent.ACTION_MOVE, slider.width * 0.1f)
        // Values are read only after the host has been pumped.
        host.pump(100)
        val moving = slider.value
        assertTrue(moving < 50.0)
        assertTrue(sliders.all { it.value == moving })
        // Releasing at x 0 sets every slider to 0.0.
        touch(MotionEvent.ACTION_UP, 0f)
        host.pump(100)
        assertTrue(sliders.all { it.value == 0.0 })
    }
}
