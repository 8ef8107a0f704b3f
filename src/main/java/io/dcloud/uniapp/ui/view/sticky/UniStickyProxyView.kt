package io.dcloud.uniapp.ui.view.sticky

import android.content.Context
import android.view.ViewGroup

/**
 * The row of one list item: it takes the size its parent gives it and shows its child (the item's
 * view) at 0,0 with that size. For a sticky header it is the proxy parent that keeps the header's
 * place while the header is pinned elsewhere.
 */
class UniStickyProxyView(context: Context) : ViewGroup(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // Any spec mode is treated as exact, so the row takes the given size as it is.
        setMeasuredDimension(width, height)
        for (i in 0 until childCount) {
            getChildAt(i).measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Children fill the row from 0,0. While the header is pinned elsewhere, the row keeps
            // its size empty.
            child.layout(0, 0, child.measuredWidth, child.measuredHeight)
        }
    }
}
