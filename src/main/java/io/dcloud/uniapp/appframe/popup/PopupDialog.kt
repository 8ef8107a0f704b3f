/*
 * Shows a page view as a full-screen, transparent, undimmed dialog, and plays open and close page
 * animations around it. The view passed to setContentView is only kept here and is attached to the
 * window in onCreate, so it must be set before show. showPopup and dismiss(animationOp, function)
 * either act at once or run a PageAnimationUtil animation. Both hand the caller's callback to the
 * DOM queue when they finish. The plain dismiss clears the back listener, the cancel listener and
 * the kept view before closing.
 */
package io.dcloud.uniapp.appframe.popup

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.ui.PageFrameView
import io.dcloud.uniapp.appframe.util.PageAnimationUtil
import io.dcloud.uniapp.util.UniUtil

class PopupDialog(context: Context, private val navigationBarColor: Int) :
    Dialog(context) {
    private var contentView: PageFrameView? = null
    /**
     * Its result decides back handling: true keeps the dialog open, and false lets the default
     * back behaviour run.
     */
    private var onBackPressedListener: (() -> Boolean)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.apply {
            // Attaches the view kept by setContentView; window animations are turned off here
            // because showPopup and dismiss run their own.
            setContentView(contentView)
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setDimAmount(0f)
            setWindowAnimations(0)
            UniUtil.setImmersive(this, navigationBarColor)
        }
    }

    fun setOnBackPressedListener(callback: () -> Boolean) {
        onBackPressedListener = callback
    }

    override fun onBackPressed() {
        // With no listener set, the invoke chain yields null and a back press does nothing.
        onBackPressedListener?.invoke()?.let {
            if (!it) {
                super.onBackPressed()
            }
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun setContentView(view: View) {
        // Only a PageFrameView is kept; any other view leaves contentView null, so nothing is
        // attached and no animation runs.
        contentView = view as? PageFrameView
    }

    /**
     * A null option map or animationType "none" closes at once and then invokes function.
     */
    fun dismiss(animationOp: Map<String, Any?>?, function: () -> Unit) {
        if (animationOp == null || "none" == animationOp["animationType"]) {
            dismiss()
            UniSDKEngine.queueManager.runOnDomQueue { function.invoke() }
            return
        }
        contentView?.apply {
            PageAnimationUtil.startPageAnimation(
                PageAnimationUtil.PAGE_CLOSE,
                this,
                null,
                animationOp,
                object : PageFrameView.PageAnimationListener {
                    override fun onAnimationStart(animation: Animation?) {
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        // The view is hidden first, then the callback is queued, then the dialog
                        // closes; that dismiss also drops contentView.
                        visibility = View.INVISIBLE
                        UniSDKEngine.queueManager.runOnDomQueue {
                            function.invoke()
                        }
                        dismiss()
                    }
                })
        }
    }

    fun showPopup(animationOp: Map<String, Any?>?, function: () -> Unit) {
        // The first show() runs onCreate, which attaches contentView before the animation below
        // needs it.
        show()
        if (animationOp == null || "none" == animationOp["animationType"]) {
            UniSDKEngine.queueManager.runOnDomQueue { function.invoke() }
            return
        }
        contentView?.apply {
            // Kept hidden until its nodes are created and the show animation starts, when
            // onAnimationStart makes it visible.
            visibility = View.INVISIBLE
            setOnCreateNodeFinishListener(object : PageFrameView.OnCreateNodeFinishListener {
                override fun onFinish() {
                    val view = this@apply
                    PageAnimationUtil.startPageAnimation(
                        PageAnimationUtil.PAGE_SHOW,
                        this@apply,
                        null,
                        animationOp,
                        object : PageFrameView.PageAnimationListener {
                            override fun onAnimationStart(animation: Animation?) {
                                view.visibility = View.VISIBLE
                            }

                            override fun onAnimationEnd(animation: Animation?) {
                                UniSDKEngine.queueManager.runOnDomQueue {
                                    function.invoke()
                                }
                            }
                        })
                }
            })
        }
    }

    override fun dismiss() {
        onBackPressedListener = null
        setOnCancelListener(null)
        contentView = null
        super.dismiss()
    }
}
