package io.dcloud.uniapp.appframe.ui

import android.content.Context
import android.widget.FrameLayout

/**
 * The page's render root inside its PageFrameView: the body's view goes in here, and its size is
 * the page size.
 */
class RenderContainer(context: Context) : FrameLayout(context) {
    var sizeChangedListener: ((width: Int, height: Int) -> Unit)? = null

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        sizeChangedListener?.invoke(w, h)
    }

    /** Called after each layout pass: asks for a redraw on the next frame. Safe from any thread. */
    fun startFrameRateControl() {
        postInvalidateOnAnimation()
    }
}
