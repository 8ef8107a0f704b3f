/*
 * The app entry point. main fills the route list, the app config and the global component table,
 * and only then calls startApp, so all of these are in place before the app starts.
 */
package uni.UNI05186D0

import io.dcloud.uniapp.framework.PageMeta
import io.dcloud.uniapp.framework.PageRoute
import io.dcloud.uniapp.framework.startApp
import io.dcloud.uniapp.framework.uniConfig
import io.dcloud.uniapp.framework.uniRoutes
import io.dcloud.uniapp.runtime.IApp
import io.dcloud.uniapp.vue.globalComponents
import io.dcloud.uts.utsMapOf

fun main(app: IApp) {
    definePageRoutes()
    defineAppConfig()
    globalComponents["page-head"] = GenComponentsPageHeadPageHead::class
    startApp(app)
}

fun definePageRoutes() {
    // The only route; its path is entryPagePath without the leading slash.
    uniRoutes.push(PageRoute("pages/index/index", GenPagesIndexIndex::class, PageMeta(isQuit = true), utsMapOf("navigationBarTitleText" to "slider")))
}

fun defineAppConfig() {
    uniConfig.entryPagePath = "/pages/index/index"
    uniConfig.realEntryPagePath = ""
    uniConfig.globalStyle = utsMapOf("navigationBarTextStyle" to "black", "navigationBarBackgroundColor" to "#F8F8F8", "backgroundColor" to "#F8F8F8")
    uniConfig.tabBar = null
    // ready is set last, after every other config field.
    uniConfig.ready = true
}
