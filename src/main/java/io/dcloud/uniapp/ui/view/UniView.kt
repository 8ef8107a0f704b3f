/*
 * Computes no layout itself: children are measured exactly at their stored width and height, with
 * negative values treated as 0, and placed at their margins. The frames must therefore already be
 * written into the layout params. The overflow draw runs before the children are drawn, and each
 * child's box shadow is drawn right before that child.
 */
package io.dcloud.uniapp.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniapp.ui.view.shadow.UniBoxShadowData
import kotlin.math.max

/**
 * The container of view, body and scroll content: places every child at the frame kept in its
 * MarginLayoutParams (leftMargin, topMargin, width, height), paints the children's box shadows and
 * clips to its rounded box while overflow is hidden. Without an exact size it grows to hold its
 * children (scroll content).
 */
open class UniView(context: Context) : ViewGroup(context), IOverflow {
    override val implView: ViewGroup
        get() = this
    override var overflow: String = "hidden"
    override var canOverflowVisible: Boolean = true
    override var overflowPath: Path? = null
    override var overflowRect: RectF? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var right = 0
        var bottom = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Each child must carry MarginLayoutParams, which the generate and check methods below
            // enforce; any other params would make this cast fail.
            val lp = child.layoutParams as MarginLayoutParams
            val w = max(lp.width, 0)
            val h = max(lp.height, 0)
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
            // Gone children are still measured, but they do not widen or lengthen the content.
            if (child.visibility != View.GONE) {
                right = max(right, lp.leftMargin + w)
                bottom = max(bottom, lp.topMargin + h)
            }
        }
        // Padding is added only on the right and bottom, because the left and top offsets come
        // from the child margins.
        setMeasuredDimension(measureSize(widthMeasureSpec, right + paddingRight), measureSize(heightMeasureSpec, bottom + paddingBottom))
    }

    private fun measureSize(spec: Int, content: Int): Int {
        val size = MeasureSpec.getSize(spec)
        // EXACTLY keeps the given size, and any other mode takes the larger of spec size and
        // content, even past an AT_MOST limit. For example, spec size 0 with children reaching 800
        // gives 800.
        return if (MeasureSpec.getMode(spec) == MeasureSpec.EXACTLY) size else max(size, content)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams as MarginLayoutParams
            // Positions use the margins as they are, ignoring this view's padding, and sizes come
            // from the exact measure above.
            child.layout(lp.leftMargin, lp.topMargin, lp.leftMargin + child.measuredWidth, lp.topMargin + child.measuredHeight)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        dispatchOverflowDraw(canvas)
        super.dispatchDraw(canvas)
    }

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        // The shadow is painted before its child, so it lies under the child and above earlier
        // siblings.
        UniBoxShadowData.drawShadow(canvas, child)
        return super.drawChild(canvas, child, drawingTime)
    }

    /**
     * Default params have zero size and zero margins until a frame is written into them.
     */
    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(0, 0)

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateLayoutParams(p: LayoutParams): LayoutParams = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    override fun shouldDelayChildPressedState(): Boolean = false
}
