package io.dcloud.uniapp.framework

import io.dcloud.uniapp.dom.UniNodeHolder
import io.dcloud.uniapp.runtime.IApp
import io.dcloud.uniapp.runtime.PageEvent
import io.dcloud.uniapp.ui.UniComponentHolder
import io.dcloud.uniapp.ui.component.TextComponent
import io.dcloud.uniapp.ui.component.UniComponentRegistry
import io.dcloud.uniapp.vue.createVNode
import io.dcloud.uniapp.vue.render
import io.dcloud.uniapp.vue.shared.PageInfo
import io.dcloud.uniapp.vue.shared.setPageInfo
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray

/**
 * The app's config and page routes, filled by the generated main.
 */
val uniConfig = Config()
val uniRoutes = UTSArray<PageRoute>()

/**
 * Pre-incremented, so page ids run "page_1", "page_2" and so on.
 */
private var pageCount = 0

/**
 * Registers the framework's own elements and opens the entry page once the config is ready.
 */
fun startApp(app: IApp) {
    // These are registered before the entry page opens, so its slider and button tags can resolve.
    UniComponentRegistry.registerComponent("slider", UniComponentHolder(SliderComponent::class.java), UniNodeHolder(UniSliderElement::class.java))
    UniComponentRegistry.registerComponent("button", UniComponentHolder(TextComponent::class.java), UniNodeHolder(UniButtonElement::class.java))
    // A page whose activity the system closed is closed here too: it unloads and leaves the pages.
    app.getPageManager().setPageCloseCallback { pageId, _ -> pages.firstOrNull { it.`$appPage`?.pageId == pageId }?.`$close`() }
    uniConfig.onReady {
        openPage(app, uniConfig.entryPagePath)
    }
}

/**
 * Creates the page of url's route (its style over the global style), registers the document for
 * the page component, mounts the component and starts rendering; the page is ready once its first
 * layout is done. The component then shows the page (BasePage.$show).
 */
fun openPage(app: IApp, url: String) {
    // first throws when no route matches. Route paths lack the leading "/" that url has.
    val route = uniRoutes.first { "/" + it.path == url }
    val style = Map<String, Any?>()
    // The route style goes in last, so it wins over the global style on the same key.
    style.putAll(uniConfig.globalStyle)
    style.putAll(route.style)
    val page = app.getPageManager().createPage(url, "page_" + ++pageCount, style)
    val document = page.document
    setPageInfo(document, PageInfo(page, route, Map(), Map()))
    render(document, createVNode(route.component), document)
    // ON_READY is dispatched only from startRender's callback.
    document.startRender { page.dispatchPageEvent(ON_READY, PageEvent(ON_READY)) }
}
