package io.dcloud.uniapp.ui.view.tab

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.dcloud.uniapp.util.UniUtil
import kotlin.math.max

/**
 * The tabs' host: the tab pages (one frame view each, only the selected one shown) fill the space
 * the bar leaves. The bar is the built-in one at the bottom, or a custom bar view at the side its
 * TabDirection names, as thick as its frame.
 */
class UniTabHostView(context: Context) : ViewGroup(context) {
    val pages = FrameLayout(context)
    val tabBar = UniTabBarView(context)
    /**
     * Used only by the built-in bar.
     */
    var barHeight = UniUtil.value2px(50).toInt()
        set(value) {
            field = value
            requestLayout()
        }
    private var customBar: View? = null
    private var customDirection = TabDirection.BOTTOM

    init {
        addView(pages)
        addView(tabBar)
    }

    /** Puts a custom bar in place of the built-in one. */
    fun setCustomBar(view: View, direction: TabDirection) {
        (view.parent as? ViewGroup)?.removeView(view)
        // A view cannot have two parents, so it leaves its old parent first, and a previous custom
        // bar is removed. The built-in bar stays hidden from then on.
        customBar?.let { removeView(it) }
        customBar = view
        customDirection = direction
        tabBar.visibility = View.GONE
        addView(view)
    }

    /** Shows or hides the bar in use. */
    fun setBarVisible(visible: Boolean) {
        (customBar ?: tabBar).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Left, top, right, bottom of the bar; the pages take the rest. */
    private fun barRect(width: Int, height: Int): IntArray {
        val bar = customBar
        if (bar == null) {
            val h = if (tabBar.visibility == View.GONE) 0 else barHeight
            return intArrayOf(0, height - h, width, height)
        }
        if (bar.visibility == View.GONE) {
            return intArrayOf(0, height, width, height)
        }
        val lp = bar.layoutParams
        // The thickness comes from explicit pixel layout params: MATCH_PARENT or WRAP_CONTENT, as
        // well as missing params, clamp to 0. A LEFT bar with width 120 on a 1080 px view takes 0
        // to 120.
        val w = max(lp?.width ?: 0, 0)
        val h = max(lp?.height ?: 0, 0)
        return when (customDirection) {
            TabDirection.TOP -> intArrayOf(0, 0, width, h)
            TabDirection.LEFT -> intArrayOf(0, 0, w, height)
            TabDirection.RIGHT -> intArrayOf(width - w, 0, width, height)
            TabDirection.BOTTOM -> intArrayOf(0, height - h, width, height)
        }
    }

    private fun pagesRect(width: Int, height: Int, bar: IntArray): IntArray {
        // The pages take the side opposite the bar; the built-in bar is always at the bottom.
        val direction = if (customBar == null) TabDirection.BOTTOM else customDirection
        return when (direction) {
            TabDirection.TOP -> intArrayOf(0, bar[3], width, height)
            TabDirection.LEFT -> intArrayOf(bar[2], 0, width, height)
            TabDirection.RIGHT -> intArrayOf(0, 0, bar[0], height)
            TabDirection.BOTTOM -> intArrayOf(0, 0, width, bar[1])
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The spec sizes are taken as they are, whatever the mode; both children are then measured
        // exactly to their rects.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        val bar = barRect(width, height)
        val content = pagesRect(width, height, bar)
        measureExactly(customBar ?: tabBar, bar)
        measureExactly(pages, content)
    }

    private fun measureExactly(view: View, rect: IntArray) {
        view.measure(
            MeasureSpec.makeMeasureSpec(max(rect[2] - rect[0], 0), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(max(rect[3] - rect[1], 0), MeasureSpec.EXACTLY)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val bar = barRect(r - l, b - t)
        val content = pagesRect(r - l, b - t, bar)
        (customBar ?: tabBar).layout(bar[0], bar[1], bar[2], bar[3])
        pages.layout(content[0], content[1], content[2], content[3])
    }

    /**
     * A view added without params gets MATCH_PARENT, which barRect treats as thickness 0.
     */
    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
}
