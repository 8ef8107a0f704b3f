package io.dcloud.uniapp.framework

import io.dcloud.uniapp.appframe.NativeLoadFontFaceOptions
import io.dcloud.uniapp.runtime.WebViewServiceMessageEvent
import io.dcloud.uniapp.vue.currentInstance
import io.dcloud.uniapp.vue.shared.getPageByDocument
import io.dcloud.uniapp.vue.shared.invokeArrayFns
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

// Page hook names; they equal the page event names that PageEventHelper dispatches.
const val ON_LOAD = "onLoad"
const val ON_SHOW = "onShow"
const val ON_HIDE = "onHide"
const val ON_READY = "onReady"
const val ON_UNLOAD = "onUnload"
const val ON_REACH_BOTTOM = "onReachBottom"
const val ON_RESIZE = "onResize"
const val ON_PAGE_SCROLL = "onPageScroll"
const val ON_WEB_VIEW_SERVICE_MESSAGE = "onWebViewServiceMessage"
const val ON_TAB_ITEM_TAP = "onTabItemTap"
const val ON_PULL_DOWN_REFRESH = "onPullDownRefresh"

/**
 * The open pages, oldest first (getCurrentPages).
 */
val pages = UTSArray<BasePage>()

fun removePage(page: BasePage) {
    val index = pages.indexOf(page)
    if (index != -1) {
        pages.splice(index, 1)
    }
}

/**
 * Called with the page each time a page is ready.
 */
val pageReadyHooks = UTSArray<Function<*>>()

/**
 * Called with the event for each web-view service message a page receives.
 */
val webViewServiceMessageHooks = UTSArray<Function<*>>()

fun onWebViewServiceMessage(event: WebViewServiceMessageEvent) {
    invokeArrayFns(webViewServiceMessageHooks, event)
}

/**
 * Whether the page is one of the tab bar's pages (never without a tab bar).
 */
fun isTabPage(page: BasePage): Boolean {
    val list = uniConfig.tabBar?.get("list") as? List<*> ?: return false
    return list.any { (it as? kotlin.collections.Map<*, *>)?.get("pagePath") == page.route }
}

/**
 * The framework keeps no tab bar state of its own, so there is nothing to clear here.
 */
fun clearTabBar() {
}

/**
 * Loads the fonts of the styles' @FONT-FACE rules (each with fontFamily and src) into the page
 * being set up, or into every open page when global; a family the page already has is skipped.
 */
fun loadFontFaceByStyles(styles: Map<String, Map<String, Map<String, Any?>>>, global: Boolean) {
    val faces = styles["@FONT-FACE"]?.values ?: return
    val targets = if (global) pages.toList() else listOfNotNull(currentInstance?.proxy as? BasePage)
    for (page in targets) {
        val appPage = page.`$appPage` ?: getPageByDocument(page.`$`.document)
        for (face in faces) {
            val family = face["fontFamily"] as? String ?: continue
            if (page.`$fontFamilySet`.add(family)) {
                appPage.loadFontFace(NativeLoadFontFaceOptions(family, face["src"] as? String ?: ""))
            }
        }
    }
}

open class OnPageScrollOptions(var scrollTop: Number) : UTSObject()

open class OnResizeSize(var windowHeight: Number, var windowWidth: Number, var screenHeight: Number, var screenWidth: Number) : UTSObject()

open class OnResizeOptions(var deviceOrientation: String, var size: OnResizeSize) : UTSObject()
