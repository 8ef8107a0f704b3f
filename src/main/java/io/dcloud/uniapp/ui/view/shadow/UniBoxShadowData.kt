/*
 * Shadows are stored per view in a weak map, so an entry does not keep its view alive. setShadow
 * stores a parse result, and a parent calls drawShadow for each visible child while drawing. draw
 * takes the child's rounded box, shifts it by the offset, grows it by the spread, and paints it
 * with the box itself clipped out. Inset shadows are parsed and stored, but draw paints nothing
 * for them.
 */
package io.dcloud.uniapp.ui.view.shadow

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uniapp.util.ViewUtils
import java.util.WeakHashMap
import kotlin.math.max

/**
 * A parsed CSS box-shadow (lengths in px). The parent view paints it under the child
 * ([drawShadow]); normalTop/normalLeft are how far an outer shadow reaches above and left of the box.
 */
data class UniBoxShadowData(
    val offsetX: Float,
    val offsetY: Float,
    val blur: Float,
    val spread: Float,
    val color: Int,
    val inset: Boolean
) {
    /**
     * Example: blur 4, spread 2 and offsetY 10 give max(0, -4) = 0; with offsetY -3 the result is
     * 9.
     */
    val normalTop: Int
        get() = if (inset) 0 else max(0f, blur + spread - offsetY).toInt()
    val normalLeft: Int
        get() = if (inset) 0 else max(0f, blur + spread - offsetX).toInt()

    /** Paints this outer shadow around [child] on its parent's canvas, outside the child's box. */
    fun draw(canvas: Canvas, child: View) {
        if (inset) {
            return
        }
        // Without a border drawable, all eight radius values (x and y per corner) are 0, giving
        // square corners.
        val radii = ViewUtils.getBorderDrawable(child)?.getBorderRadii() ?: FloatArray(8)
        val box = RectF(child.x, child.y, child.x + child.width, child.y + child.height)
        val boxPath = Path().apply { addRoundRect(box, radii, Path.Direction.CW) }
        val shadowRect = RectF(box).apply {
            offset(offsetX, offsetY)
            inset(-spread, -spread)
        }
        val shadowPath = Path().apply {
            // Corner radii grow by the spread, with a floor of 0. For example, a radius of 8 with
            // spread -10 becomes 0.
            addRoundRect(shadowRect, FloatArray(8) { max(0f, radii[it] + spread) }, Path.Direction.CW)
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = this@UniBoxShadowData.color
            // The child's alpha scales the shadow's alpha: a color alpha of 128 on a
            // half-transparent child gives 64.
            alpha = (Color.alpha(this@UniBoxShadowData.color) * child.alpha).toInt()
            if (blur > 0) {
                maskFilter = BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
            }
        }
        canvas.save()
        canvas.clipOutPath(boxPath)
        canvas.drawPath(shadowPath, paint)
        canvas.restore()
    }

    companion object {
        private val shadows = WeakHashMap<View, UniBoxShadowData>()
        /**
         * A whole functional or hex color is matched, so the commas and spaces inside rgba(...)
         * are not split into lengths.
         */
        private val COLOR = Regex("(rgba?|hsla?)\\([^)]*\\)|#[0-9a-fA-F]+")

        fun setShadow(view: View, data: UniBoxShadowData?) {
            if (data == null) shadows.remove(view) else shadows[view] = data
        }

        fun getShadow(view: View): UniBoxShadowData? = shadows[view]

        /** Draws the shadow of [child], if it has one. */
        fun drawShadow(canvas: Canvas, child: View) {
            if (child.visibility == View.VISIBLE) {
                shadows[child]?.draw(canvas, child)
            }
        }

        /** "[inset] x y [blur [spread]] color" in any order of color; null for none or no lengths. */
        fun parse(css: String?): UniBoxShadowData? {
            if (css == null || css.isBlank() || css.trim() == "none") {
                return null
            }
            // "inset" is removed wherever it appears, and the flag is read from the original
            // string.
            var rest = css.replace("inset", " ")
            var color = Color.BLACK
            COLOR.find(rest)?.let {
                color = ResourceUtils.getColor(it.value, Color.BLACK)
                rest = rest.removeRange(it.range)
            }
            val lengths = mutableListOf<Float>()
            for (part in rest.trim().split(Regex("\\s+"))) {
                if (part.isEmpty()) continue
                // Tokens starting with a digit, '-' or '.' are lengths; any other word is tried as
                // a color, keeping the previous color if it fails. For example, "2px 4px 6px red"
                // gives x 2, y 4, blur 6, spread 0 (each through value2px) and red.
                if (part[0].isDigit() || part[0] == '-' || part[0] == '.') {
                    lengths.add(UniUtil.value2px(part))
                } else {
                    color = ResourceUtils.getColor(part, color)
                }
            }
            if (lengths.size < 2) {
                return null
            }
            return UniBoxShadowData(lengths[0], lengths[1], lengths.getOrElse(2) { 0f }, lengths.getOrElse(3) { 0f }, color, css.contains("inset"))
        }
    }
}
