package io.dcloud.uniapp.appframe.ui

import android.content.Context
import android.view.View
import android.view.animation.Animation

import androidx.constraintlayout.widget.ConstraintLayout

import io.dcloud.uniapp.appframe.PageProxy

/**
 * Root view of a page: the navigation bar (when there is one) above the page's RenderContainer.
 * It has its own id, as ConstraintSet needs.
 */
class PageFrameView(context: Context, private val proxy: PageProxy) : ConstraintLayout(context) {
    /** True once the frame is shown inside another page (a tab) instead of its own activity. */
    var isChildOfFrameView = false

    private var createNodeFinished = false
    private var onCreateNodeFinishListener: OnCreateNodeFinishListener? = null

    init {
        // View.generateViewId never returns an id that clashes with an aapt-generated resource id,
        // so the frame's id is unique among the views around it.
        id = View.generateViewId()
    }

    /** Runs [listener] when the page's first nodes are created, at once if they already are. */
    fun setOnCreateNodeFinishListener(listener: OnCreateNodeFinishListener) {
        // Stored before the check, so a later onCreateNodeFinish still reaches it. A listener set
        // after the finish runs once right away.
        onCreateNodeFinishListener = listener
        if (createNodeFinished) {
            listener.onFinish()
        }
    }

    /** Called when the page's first node creation finishes. */
    fun onCreateNodeFinish() {
        // The flag is set before notifying, so a listener that arrives afterwards still fires.
        createNodeFinished = true
        onCreateNodeFinishListener?.onFinish()
    }

    /** The page is shown (no animation, or its animation ended). */
    fun onShowFinish() {
        proxy.onShowAnimationEnd()
    }

    /** Both callbacks get null when no animation was built. */
    interface PageAnimationListener {
        fun onAnimationStart(animation: Animation?)
        fun onAnimationEnd(animation: Animation?)
    }

    interface OnCreateNodeFinishListener {
        fun onFinish()
    }
}
