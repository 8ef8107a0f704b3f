/*
 * Makes a page that renders and appears only when shown, inside a PopupDialog over the top
 * activity. show starts rendering, then on the UI queue replaces any earlier dialog, routes cancel
 * to close and back to the app's onBackButton event, and remembers the show options. close
 * unregisters the popup, sends onUnload and dismisses the dialog with the given options or, when
 * none are given, the remembered ones.
 */
package io.dcloud.uniapp.appframe.popup

import android.view.KeyEvent
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.UniApp
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.appframe.UniPage
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import io.dcloud.uniapp.runtime.IApp
import io.dcloud.uniapp.runtime.IPage
import io.dcloud.uniapp.runtime.IPopup
import io.dcloud.uniapp.util.EventDataHelper

class UniPopup(app: IApp, override var popupId: String, style: Map<String, Any?>) :
    UniPage(app, "", popupId, style), IPopup {

    var dialog: PopupDialog? = null

    /**
     * popup 页面
     */
    override val type = IPage.Type.POPUP

    /**
     * Left empty so rendering waits for show, which calls document.startRender.
     */
    override fun startRender(function: () -> Unit) {
        //popup 需要等调用了 show() 方法后，在渲染
    }

    override fun show(options: Map<String, Any?>?, function: () -> Unit) {
        document.startRender()
        UniSDKEngine.queueManager.runOnUIQueue {
            // The popup's views are built on its first show, in the top page's activity.
            if (pageActivity == null) {
                pageActivity = (app as? UniApp)?.activityManager?.topActivity as? UniPageActivity
            }
            containerView?.apply container@{
                dialog?.dismiss()
                // The top activity is preferred as the dialog context; app.context is used when
                // there is none.
                var context = app.context
                if (app is UniApp) {
                    val app: UniApp = app as UniApp
                    app.activityManager?.topActivity?.let {
                        context = it
                    }
                }
                dialog = PopupDialog(context, UniAppManager.currentApp.navigationBarColor)
                dialog?.apply {
                    setContentView(this@container)
                    setOnCancelListener { close(mutableMapOf()) }
                    // The dispatch result returns to PopupDialog.onBackPressed; false lets the
                    // default back path cancel the dialog, which then calls close.
                    setOnBackPressedListener {
                        app.keyEventHelper.dispatchEvent("onBackButton", EventDataHelper.getKeyEventData("onBackButton", KeyEvent.KEYCODE_BACK))
                    }
                    showPopup(options, function)
                    // Kept so that a later close with no options reuses the show animation
                    // settings.
                    animationOption = options
                    EventDataHelper.getPageEventData("onShow"). let {
                        dispatchPageEvent(it.type, it)
                    }
                }
            }
        }
    }

    override fun hide(options: Map<String, Any?>?) {
    }

    /**
     * 关闭 popup
     * @param options 关闭时的动画参数，为空时使用显示时的动画参数
     * @param function 关闭后的回调
     */
    override fun close(options: Map<String, Any?>?, function: () -> Unit) {
        //清除缓存
        app.popupManager.removePopupCache(popupId)
        EventDataHelper.getPageEventData("onUnload"). let {
            dispatchPageEvent(it.type, it)
        }
        UniSDKEngine.queueManager.runOnUIQueue {
            val finalOp = mutableMapOf<String, Any?>()
            // Example: close(null) after a show with animationType none dismisses at once; if
            // neither call had options, finalOp stays an empty map, which is not null, so dismiss
            // takes the animation path.
            if (!options.isNullOrEmpty()) {
                finalOp.putAll(options)
            } else {
                animationOption?.let { finalOp.putAll(it) }
            }
            dialog?.dismiss(finalOp, function)
            dialog = null
        }
    }

    override fun destroy() {
        super.destroy()
    }
}
