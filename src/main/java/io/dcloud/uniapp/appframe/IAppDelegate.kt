/*
 * Declares what one registered app host offers: id and config, show and hide hooks, its managers,
 * id lookups of pages and nodes, and back and key handling. Many getters are nullable, so each
 * caller must handle a missing value.
 */
package io.dcloud.uniapp.appframe

import android.app.Activity
import android.content.Context
import android.graphics.Typeface

import io.dcloud.uniapp.appframe.activity.UniActivityManager
import io.dcloud.uniapp.runtime.Event
import io.dcloud.uniapp.runtime.INode
import io.dcloud.uniapp.runtime.IPage
import io.dcloud.uniapp.runtime.IPageManager
import io.dcloud.uniapp.runtime.IPopupManager

/**
 * What UniAppManager registers per appid: the host of one app, usable before the app is loaded.
 */
interface IAppDelegate {
    var appid: String
    /**
     * UniPageActivity passes this to UniUtil.setImmersive for its window.
     */
    var navigationBarColor: Int

    fun getAppConfig(): AppConfig?
    fun getAppName(): String
    fun onShow(activity: Activity)
    fun onHide()
    fun getPageManager(): IPageManager?
    fun getPopupManager(): IPopupManager?
    fun getAppResource(): UniAppResource?
    fun getAppContext(): Context?
    fun getActivityManager(): UniActivityManager?
    fun getFonts(): MutableMap<String, Typeface>
    /**
     * UniPageActivity casts the result to UniPage and finishes without showing anything when it is
     * null or another type.
     */
    fun findPageAllById(pageId: String): IPage?
    fun findNodeAllById(pageId: String, nodeId: String): INode?
    fun addEventListener(event: String, callback: (Event) -> Unit)
    fun onBackPressed(): Boolean
    fun clear()
    fun quit()
    fun onKeyDown(keyCode: Int): Boolean
    fun onKeyUp(keyCode: Int): Boolean
    fun onKeyLongPress(keyCode: Int): Boolean
    fun isActivate(): Boolean
}
