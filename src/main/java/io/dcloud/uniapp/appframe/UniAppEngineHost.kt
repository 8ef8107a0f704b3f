/*
 * Hosts one app inside the Android activity layer. initApp loads the app's generated config class
 * by reflection, builds a UniApp from it and registers this host with UniAppManager. It then runs
 * the splash hook and the generated main entry. Most later calls (lifecycle, key events, lookups)
 * forward to the held app and fall back to null, false or empty values when no app is held. The
 * app reference is the shared state: initApp sets it, onAppClosed and clear drop it, and
 * isActivate reports whether it is set.
 */
package io.dcloud.uniapp.appframe

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface

import io.dcloud.uniapp.R
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.activity.AppLaunchActivity
import io.dcloud.uniapp.appframe.activity.UniActivityManager
import io.dcloud.uniapp.appframe.common.AndroidAppStateManager
import io.dcloud.uniapp.appframe.common.AndroidAppStateManager.AndroidAppState
import io.dcloud.uniapp.common.debug.DebugManger
import io.dcloud.uniapp.runtime.Event
import io.dcloud.uniapp.runtime.IApp
import io.dcloud.uniapp.runtime.INode
import io.dcloud.uniapp.runtime.IPage
import io.dcloud.uniapp.runtime.IPageManager
import io.dcloud.uniapp.runtime.IPopupManager
import io.dcloud.uniapp.ui.temporary.KeyboardManager
import io.dcloud.uniapp.util.APKConfig
import io.dcloud.uniapp.util.AppTimeTrace
import io.dcloud.uniapp.util.EventDataHelper
import io.dcloud.uniapp.util.LogUtils
import io.dcloud.uniapp.util.PermissionUtils
import io.dcloud.uniapp.util.ReflectionUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.console

import java.lang.reflect.Method

/**
 * Holds the Application, not an activity, and passes it to DebugManger and to UniApp.
 */
class UniAppEngineHost(private val context: Application) : IAppDelegate {
    fun getContext(): Context {
        return context
    }

    override fun getAppConfig(): AppConfig? {
        return this.app?.getAppConfig();
    }

    val TAG = "UniAppEngineHost"
    override var appid: String = ""
    private var app: IApp? = null
    /**
     * Built eagerly from the Application, so initApp can start it before any app exists.
     */
    private var debugManger: DebugManger = DebugManger(context)
    /**
     * Kept so repeated load failures reuse one dialog; the OK handler resets it to null.
     */
    private var appLoadErrorDialog: Dialog? = null

    /**
     * Order matters. The config class is resolved from appid before UniApp exists, and the host is
     * registered even on failure. The launch activity is pushed only after app is set, because
     * getActivityManager reads through it. The splash hook runs next, then onLoadAppReady, then
     * main.
     */
    fun initApp(appLaunchActivity: AppLaunchActivity, appid: String) {
        AppTimeTrace.getAppTimeInfo(appid).setAppEngineInitStartTime(System.currentTimeMillis())
        debugManger.start(appid, appLaunchActivity.getIntent())
        this.appid = appid
        // This local shadows the field and is used only for the UTS hook setup; UniApp receives
        // the field.
        val context = appLaunchActivity.getApplication()
        UniSDKEngine.initUTSHooksClassArray(context)

        // 初始化逻辑
        val uniAppClassName = UniUtil.getUniAppPackage(appid) + ".UniAppConfig"
        val uniAppConfig =
            ReflectionUtils.newInstance(uniAppClassName)
        // On failure the host is still registered while app stays null, so isActivate returns
        // false and the forwarding methods return their defaults.
        if (uniAppConfig == null || uniAppConfig !is AppConfig) {
            UniAppManager.insetApp(this)
            LogUtils.e(
                TAG, "Failed to initialize the resource to find the application"
            )
            showAppErrorTipDialog(appLaunchActivity)
            AppTimeTrace.getAppTimeInfo(appid).setAppEngineInitAfterTime(System.currentTimeMillis())
            return
        }
        UniSDKEngine.getQueueManager().setSingleThread(uniAppConfig.getSingleThread());
        // The extra is read once and then removed from the launch intent, so later reads of that
        // intent see no value.
        val loadDexDirectInfo = appLaunchActivity.getIntent().getStringExtra("load_dex_direct_info");
        appLaunchActivity.getIntent().removeExtra("load_dex_direct_info");
        this.app = UniApp(this.context, appid, uniAppConfig, loadDexDirectInfo)
        UniAppManager.insetApp(this)

        // getActivityManager returns null unless app is a UniApp, and the safe call then skips the
        // push.
        getActivityManager()?.pushActivity(appLaunchActivity)
        getActivityManager()?.setTopActivity(appLaunchActivity)

        // Failures inside the splash hook are swallowed, so start-up continues to onLoadAppReady
        // and main.
        invokeSplashAol(this.app!!, appLaunchActivity);

        appLaunchActivity.onLoadAppReady(this.app!!)
        invokeAppMain(this.app!!)
        AppTimeTrace.getAppTimeInfo(appid).setAppEngineInitAfterTime(System.currentTimeMillis())
    }

    fun restartApp(){
        this.app?.restartApp()
    }
    // runs the app's generated main entry on the DOM queue
    private fun invokeAppMain(app: IApp) {
        val appTimeInfo = AppTimeTrace.getAppTimeInfo(app.getAppid());
        appTimeInfo.setUniFrameWorkInitStartTime(AppTimeTrace.getTimeMillis());
        // The debug flag is captured before queuing and passed to the error printers inside the
        // task.
        val DEBUG = APKConfig.getDEBUG();
        // Lookup and invocation happen later on the DOM queue. UniFrameWorkInitAfterTime is only
        // recorded when main returns without throwing.
        UniSDKEngine.getQueueManager().runOnDomQueue {
            val indexClass = UniUtil.getUniAppPackage(app.getAppid()) + ".IndexKt"
            try {
                val clazz: Class<*> = Class.forName(indexClass)
                if (clazz != null) {
                    // main must take exactly one IApp and be static, since it is invoked with a
                    // null receiver.
                    var mainMethod: Method = clazz.getMethod("main", IApp::class.java)
                    mainMethod.setAccessible(true)
                    mainMethod.invoke(null, app)
                    appTimeInfo.setUniFrameWorkInitAfterTime(AppTimeTrace.getTimeMillis());
                } else {
                    printErrorStackTrace(DEBUG, "Unable to load index Kotlin class");
                }
            } catch (e: ClassNotFoundException) {
                printErrorStackTrace(DEBUG, e);
            } catch (e: Throwable) {
                printErrorStackTrace(DEBUG, e);
            }
        }
    }

    /**
     * In debug builds errors go to the app console; otherwise the stack trace is printed.
     */
    private fun printErrorStackTrace(DEBUG: Boolean, e: Throwable) {
        if (DEBUG) {
            console.error(e)
        } else {
            e.printStackTrace();
        }
    }

    private fun printErrorStackTrace(DEBUG: Boolean, errorMsg: String) {
        if (DEBUG) {
            console.error(errorMsg)
        } else {
            LogUtils.e(
                errorMsg
            )
        }
    }

    /**
     * Broadcasts destroy before closing the app, then drops the reference and unregisters by
     * appid. Unlike clear, appid itself is kept.
     */
    fun onAppClosed() {
        AndroidAppStateManager.dispatchAppState(AndroidAppState.onAppDestroy)
        this.app?.onClosed()
        this.app = null
        UniAppManager.remove(appid)
        KeyboardManager.instance.onDestroy();
    }

    override var navigationBarColor = 0

    /**
     * Resume is dispatched even when no app is held. The no-argument start also runs on each
     * onNewIntent.
     */
    override fun onShow(activity: Activity) {
        AndroidAppStateManager.dispatchAppState(AndroidAppState.onAppResume)
        this.app?.onShow()
        debugManger.start()
    }

    /**
     * Pause is only dispatched when an app is held.
     */
    override fun onHide() {
        if (this.app != null) {
            AndroidAppStateManager.dispatchAppState(AndroidAppState.onAppPause)
            this.app?.onHide()
        }
    }

    override fun getAppName(): String {
        return this.app?.getAppConfig()?.getName() ?: ""
    }

    override fun getPageManager(): IPageManager? {
        return this.app?.getPageManager()
    }

    override fun getPopupManager(): IPopupManager? {
        return this.app?.getPopupManager()
    }

    override fun getAppResource(): UniAppResource? {
        return this.app?.getAppResource()
    }

    override fun getAppContext(): Context? {
        return this.app?.getContext()
    }

    /**
     * Returns null when the held app is an IApp other than UniApp.
     */
    override fun getActivityManager(): UniActivityManager? {
        return (this.app as? UniApp)?.getActivityManager()
    }

    override fun getFonts(): MutableMap<String, Typeface> {
        return this.app?.getFonts() ?: mutableMapOf()
    }

    /**
     * Pages are searched before popups, so an id shared by both resolves to the page.
     */
    override fun findPageAllById(pageId: String): IPage? {
        val page = this.app?.getPageManager()?.findPageById(pageId)
        if (page != null) {
            return page
        }
        return this.app?.getPopupManager()?.findPopupById(pageId)
    }

    /**
     * Only the first matching page or popup is searched. If a page matches but lacks the node,
     * popups are not tried and null is returned.
     */
    override fun findNodeAllById(pageId: String, nodeId: String): INode? {
        val page = this.app?.getPageManager()?.findPageById(pageId)
        if (page != null) {
            return page.document.getElementById(nodeId)
        }
        val popup = this.app?.getPopupManager()?.findPopupById(pageId)
        return popup?.document?.getElementById(nodeId)
    }


    override fun addEventListener(event: String, callback: (Event) -> Unit) {
        this.app?.addAppEventListener(event, callback);
    }

    /**
     * The back-pressed state is dispatched even with no app, and the result is then false.
     */
    override fun onBackPressed(): Boolean {
        AndroidAppStateManager.dispatchAppState(AndroidAppState.onAppBackPressed)
        return this.app?.onBackPressed() ?: false
    }

    /**
     * Unlike onAppClosed, this does not close the app, unregister it or dispatch any state.
     */
    override fun clear() {
        this.app = null
        this.appid = ""
        this.navigationBarColor = 0
    }

    override fun quit() {
        this.app?.quit()
    }

    fun onNewIntent(intent: Intent?, activity: Activity) {
        debugManger.start()
    }

    fun onRequestPermissionsResult(
        activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        PermissionUtils.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
    }

    /**
     * Returns true only when a key event helper exists and its dispatch reports the event handled;
     * otherwise false. onKeyUp and onKeyLongPress follow the same rule with their own event names.
     */
    override fun onKeyDown(keyCode: Int): Boolean {
        val keyEventData = EventDataHelper.getKeyEventData("onKeyDown", keyCode);
        val keyEventHelper = this.app?.getKeyEventHelper();
        if (keyEventHelper != null && keyEventHelper.dispatchEvent(keyEventData.type, keyEventData)) {
            return true;
        } else {
            return false;
        }
    }

    override fun onKeyUp(keyCode: Int): Boolean {
        val keyEventData = EventDataHelper.getKeyEventData("onKeyUp", keyCode);
        val keyEventHelper = this.app?.getKeyEventHelper();
        if (keyEventHelper != null && keyEventHelper.dispatchEvent(keyEventData.type, keyEventData)) {
            return true;
        } else {
            return false;
        }

    }

    override fun isActivate(): Boolean {
        return this.app != null;
    }

    override fun onKeyLongPress(keyCode: Int): Boolean {
        val keyEventData = EventDataHelper.getKeyEventData("onKeyLongPress", keyCode);
        val keyEventHelper = this.app?.getKeyEventHelper();
        if (keyEventHelper != null && keyEventHelper.dispatchEvent(keyEventData.type, keyEventData)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * app is read when the queued task runs, so a close queued before onAppClosed finishes becomes
     * a no-op.
     */
    fun onPageClose(pageId: String, url: String) {
        UniSDKEngine.getQueueManager().runOnDomQueue {
            this.app?.getPageManager()?.onPageClose(pageId, url)
        }
    }

    private fun showAppErrorTipDialog(activity: Activity) {
        // The dialog is shown only in debug builds; in other builds a load failure shows nothing.
        if (APKConfig.getDEBUG()) {
            if (this.appLoadErrorDialog == null) {
                this.appLoadErrorDialog = AlertDialog.Builder(activity).setMessage(
                    io.dcloud.uniapp.R.string.uniappx_app_load_error_tips
                ).setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ ->
                    activity.finish()
                    appLoadErrorDialog?.dismiss()
                    appLoadErrorDialog = null
                }).create()
                // Not cancelable, so OK is the only way to dismiss it.
                appLoadErrorDialog?.setCancelable(false)
            }
            appLoadErrorDialog?.show()
        }
    }

    private fun invokeSplashAol(app: IApp, activity: Activity) {
        try {
            // The class is looked up by name. If it or its load(IApp, Activity) method is absent,
            // lacks a no-arg constructor, or throws, the exception is ignored.
            val clazz = Class.forName("io.dcloud.uniapp.splash.AOLFeature")
            val method = clazz.getDeclaredMethod(
                "load", IApp::class.java, Activity::class.java
            );
            method.invoke(clazz.newInstance(), app, activity);
        } catch (e: Exception) {
        }
    }
}
