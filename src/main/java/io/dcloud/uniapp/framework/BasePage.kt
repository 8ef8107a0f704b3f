package io.dcloud.uniapp.framework

import io.dcloud.uniapp.appframe.ViewToTempFilePathOptions
import io.dcloud.uniapp.runtime.IPage
import io.dcloud.uniapp.runtime.PageEvent
import io.dcloud.uniapp.runtime.PageScrollEvent
import io.dcloud.uniapp.runtime.ResizeEvent
import io.dcloud.uniapp.runtime.Size
import io.dcloud.uniapp.runtime.WebViewServiceMessageEvent
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue.getComponentName
import io.dcloud.uniapp.vue.onBeforeMount
import io.dcloud.uniapp.vue.render
import io.dcloud.uniapp.vue.shared.getPageByDocument
import io.dcloud.uniapp.vue.shared.getQueryByDocument
import io.dcloud.uniapp.vue.shared.getRouteByDocument
import io.dcloud.uniapp.vue.shared.getShowOptionsByDocument
import io.dcloud.uniapp.vue.shared.invokeArrayFns
import io.dcloud.uniapp.vue.shared.invokeHook
import io.dcloud.uniapp.vue.shared.setPageShown
import io.dcloud.uniapp.framework.extapi.resetNavigatorLock
import io.dcloud.uts.Map
import io.dcloud.uts.setTimeout
import java.util.LinkedHashSet

open class BasePage : VueComponent {
    open var `$appPage`: IPage? = null
    open fun `$getAppPage`(): IPage? {
        return `$appPage`
    }
    open var `$route`: PageRoute? = null
    open var options: Map<String, String> = Map()
    open var route: String = ""
    open var `$isReady`: Boolean = false
    open var `$isUnload`: Boolean = false
    /**
     *  页面是否关闭
     */
    open var `$closed`: Boolean = false

    open var `$fontFamilySet`: LinkedHashSet<String> = LinkedHashSet<String>()


    constructor(instance: ComponentInternalInstance) : super(instance) {
        val document = instance.document
        val page = getPageByDocument(document);
        val route = getRouteByDocument(document) as PageRoute
        val query: Map<String, String> = getQueryByDocument(document);
        val options: Map<String, Any?> = getShowOptionsByDocument(document);
        // onLoad 在 onBeforeMount 时触发
        onBeforeMount(fun(){
            `$init`(page, route, query)
            setTimeout(fun(){
                `$show`(options)
            }, 10)
        }
        , instance)
    }

    open fun `$init`(page: IPage, route: PageRoute, options: Map<String, String>) {
        this.route = route.path
        this.options = options
        this.`$appPage` = page
        this.`$route` = route
        val instance = this.`$`
        val pageId = page.pageId
        val routePath = getComponentName(route.component)
        page.addPageEventListener(ON_SHOW, fun(_: PageEvent){
            invokeHook(instance, ON_SHOW)
        }
        )
        page.addPageEventListener(ON_UNLOAD, fun(_: PageEvent){
            `$isUnload` = true
            invokeHook(instance, ON_UNLOAD)
        }
        )
        page.addPageEventListener(ON_READY, fun(_: PageEvent){
            `$isReady` = true
            invokeArrayFns(pageReadyHooks, this);
            invokeHook(instance, ON_READY)
        }
        )
        page.addPageEventListener(ON_HIDE, fun(_: PageEvent){
            invokeHook(instance, ON_HIDE)
        }
        )
        page.addPageEventListener(ON_TAB_ITEM_TAP, fun(event: PageEvent){
            invokeHook(instance, ON_TAB_ITEM_TAP, event)
        }
        )
        page.addPageEventListener(ON_REACH_BOTTOM, fun(event: PageEvent){
            invokeHook(instance, ON_REACH_BOTTOM, event)
        }
        )
        page.addPageEventListener(ON_PULL_DOWN_REFRESH, fun(event: PageEvent){
            invokeHook(instance, ON_PULL_DOWN_REFRESH, event)
        }
        )
        page.addPageScrollEventListener(fun(event: PageScrollEvent){
            invokeHook(instance, ON_PAGE_SCROLL, OnPageScrollOptions(event.scrollTop))
        }
        )
        page.addPageEventListener(ON_RESIZE, fun(pageEvent: PageEvent){
            val event: ResizeEvent = pageEvent as ResizeEvent
            val size: Size = event.size
            invokeHook(instance, ON_RESIZE, OnResizeOptions(event.deviceOrientation, OnResizeSize(size.windowHeight, size.windowWidth, size.windowHeight, size.windowWidth)))
        }
        )
        page.addPageEventListener(ON_WEB_VIEW_SERVICE_MESSAGE, fun(event: PageEvent){
            onWebViewServiceMessage(event as WebViewServiceMessageEvent)
        }
        )
        pages.push(this)
        invokeHook(instance, ON_LOAD, options)
        this.`$loadFontFaceByStyles`(this.`$`.styles)
    }

    override fun `$initInstance`(options: VueComponentOptions) {
        super.`$initInstance`(options);
        this.`$loadFontFaceByStyles`(options.styles)
    }

    open fun `$loadFontFaceByStyles`(styles: Map<String, Map<String, Map<String, Any?>>>) {
        loadFontFaceByStyles(styles, false);
    }

    open fun `$show`(showOptions: Map<String, Any?> = Map()) {
        if (this.`$closed`) {
            return
        }
        val page = this.`$appPage`
        if (page != null) {
            if (!isTabPage(this)) {
                page.show(showOptions, fun(){
                    setPageShown(page.document)
                    resetNavigatorLock()
                }
                )
            } else {
                setPageShown(page.document);
            }
        }
    }

    open fun `$close`(closeOptions: Map<String, Any?> = Map()) {
        if (this.`$appPage` != null) {
            this.`$closed` = true
            this.`$appPage`!!.close(closeOptions, fun(){
                val page = this.`$appPage`!!
                val doc = page.document
                render(doc, null, doc)
            }
            )
            removePage(this);
            if (isTabPage(this)) {
                clearTabBar()
            }
        }
    }

    open fun `$viewToTempFilePath`(options: ViewToTempFilePathOptions) {
        `$appPage`?.viewToTempFilePath(options)
    }

}
