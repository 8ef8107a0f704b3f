package uni.UNI05186D0

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.dcloud.uniapp.AppHost
import io.dcloud.uniapp.framework.SliderView
import io.dcloud.uniapp.ui.view.text.UniTextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): runs the app from AppLaunchActivity under Robolectric until its page
 * is drawn, writes a screenshot of the window to target/screenshot.png and prints the page's views.
 * Left out of the test run; started with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val root = AppHost().launch().pageActivity.window.decorView
        // The bitmap takes the decor view's laid-out size. createBitmap throws if width or height
        // is 0.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // NATIVE graphics mode makes this draw real pixels.
        root.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        // PNG is lossless, so the quality of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath} (${root.width}x${root.height})")
        print(root, "")
    }

    private fun print(view: View, indent: String) {
        // The position is taken in window coordinates, so nested views print absolute offsets
        // rather than offsets within their parent.
        val at = IntArray(2).also(view::getLocationInWindow)
        // when takes the first branch that matches, so UniTextView is read through its textLayout
        // before the general TextView case.
        val content = when (view) {
            is UniTextView -> " text=\"${view.textLayout?.text}\""
            is TextView -> " text=\"${view.text}\""
            is SliderView -> " value=${view.value}"
            else -> ""
        }
        println("$indent${view.javaClass.simpleName} [${at[0]},${at[1]} ${view.width}x${view.height}]$content")
        if (view is ViewGroup) {
            (0 until view.childCount).forEach { print(view.getChildAt(it), "$indent  ") }
        }
    }
}
