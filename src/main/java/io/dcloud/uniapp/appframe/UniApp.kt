package io.dcloud.uniapp.appframe

import android.app.Application
import android.content.Context
import android.graphics.Typeface
import android.view.KeyEvent

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.activity.UniActivityManager
import io.dcloud.uniapp.appframe.common.KeyEventHelper
import io.dcloud.uniapp.appframe.popup.UniPopupManager
import io.dcloud.uniapp.dom.UniDomManager
import io.dcloud.uniapp.interfaces.IDomManager
import io.dcloud.uniapp.runtime.AppEvent
import io.dcloud.uniapp.runtime.Event
import io.dcloud.uniapp.runtime.IApp
import io.dcloud.uniapp.runtime.IPageManager
import io.dcloud.uniapp.runtime.IPopupManager
import io.dcloud.uniapp.util.EventDataHelper

/**
 * A loaded app: its pages, popups, DOM, key events and activities. loadDexDirectInfo is the
 * launch intent's debug hint and is not used here.
 */
class UniApp(
    private val application: Application,
    private val id: String,
    private val config: AppConfig,
    loadDexDirectInfo: String?
) : IApp {
    /**
     * Uses the same threading mode as the DOM manager below.
     */
    private val keyEvents = KeyEventHelper(id, config.singleThread)
    private val pages = UniPageManager(this)
    private val popups = UniPopupManager(this)
    // Built after the fields above: its init reads appid and appConfig.
    private val dom = UniDomManager(this, config.singleThread)
    private val resource = UniAppResource(id)
    /**
     * A LinkedHashMap keeps the fonts in load order.
     */
    private val fonts: MutableMap<String, Typeface> = LinkedHashMap()
    /**
     * Listeners are kept per event type in the order added; onClosed drops them all.
     */
    private val appEventListeners = mutableMapOf<String, MutableList<(Event) -> Unit>>()

    /**
     * A different JVM name keeps the property getter from clashing with getActivityManager().
     */
    @get:JvmName("activityManagerProp")
    val activityManager: UniActivityManager = UniActivityManager(application, id)

    fun getActivityManager(): UniActivityManager = activityManager

    override fun getAppid(): String = id
    override fun getAppConfig(): AppConfig = config
    override fun getContext(): Context = application
    override fun getPageManager(): IPageManager = pages
    override fun getPopupManager(): IPopupManager = popups
    override fun getKeyEventHelper(): KeyEventHelper = keyEvents
    override fun getDomManager(): IDomManager = dom
    override fun getAppResource(): UniAppResource = resource
    override fun getFonts(): MutableMap<String, Typeface> = fonts

    override fun addAppEventListener(event: String, callback: (Event) -> Unit) {
        appEventListeners.getOrPut(event) { mutableListOf() }.add(callback)
    }

    /** App event listeners run on the DOM queue, as page listeners do. */
    private fun dispatchAppEvent(type: String) {
        // The listeners are copied now, so one added before the queued run does not get this
        // event; nothing is queued when the type has no listeners.
        val listeners = appEventListeners[type]?.toList() ?: return
        UniSDKEngine.getQueueManager().runOnDomQueue {
            val event = AppEvent(type)
            // A single event object is shared by every listener.
            listeners.forEach { it(event) }
        }
    }

    override fun onShow() {
        dispatchAppEvent("onShow")
    }

    override fun onHide() {
        dispatchAppEvent("onHide")
    }

    /** Tears down pages, popups and the DOM; the app is not usable afterwards. */
    override fun onClosed() {
        // Key handling and app listeners are dropped before the pages, the DOM and the popups are
        // destroyed.
        keyEvents.destroy()
        appEventListeners.clear()
        pages.destroy()
        dom.onDestroy()
        popups.destroy()
    }

    override fun quit() {
        // Finishes every activity of the app, including the launch activity.
        activityManager.finishAll()
    }

    /** Closes every page and recreates the launch activity, which loads the app again. */
    override fun restartApp() {
        activityManager.restart()
    }

    /**
     * onBackButton listeners come first; otherwise the top page closes. On the last page nothing
     * is done and false is returned.
     */
    override fun onBackPressed(): Boolean {
        // A true result from the onBackButton dispatch consumes the press.
        if (keyEvents.dispatchEvent("onBackButton", EventDataHelper.getKeyEventData("onBackButton", KeyEvent.KEYCODE_BACK))) {
            return true
        }
        val top = pages.getTopPage()
        // pageCount counts only page activities, so at 1 the top page is the last; false then lets
        // UniPageActivity quit the app.
        if (top == null || activityManager.pageCount() <= 1) {
            return false
        }
        top.close(null)
        return true
    }
}
