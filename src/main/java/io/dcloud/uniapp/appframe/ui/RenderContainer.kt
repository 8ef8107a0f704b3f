package io.dcloud.uniapp.appframe.ui

import android.content.Context
import android.widget.FrameLayout

/**
 * The page's render root inside its PageFrameView: the body's view goes in here, and its size is
 * the page size.
 */
class RenderContainer(context: Context) : FrameLayout(context) {
    var sizeChangedListener: ((width: Int, height: Int) -> Unit)? = null

    /** Runs on the next frame after startFrameRateControl: the page renders its next window of tasks. */
    var frameListener: (() -> Unit)? = null

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Runs after the view has taken its new size; only the new width and height are passed on.
        sizeChangedListener?.invoke(w, h)
    }

    /**
     * Called after each layout pass: on the next frame the page renders what is still queued (tasks
     * beyond a frame's window, nodes below the first screen). Safe from any thread.
     */
    fun startFrameRateControl() {
        // postOnAnimation queues the block for the view's next animation frame. frameListener is
        // read when that frame runs, so the listener set at that moment is the one called.
        postOnAnimation { frameListener?.invoke() }
    }
}
