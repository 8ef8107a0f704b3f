/*
 * A component that shows the title prop in a text element inside a view. The runtime builds it
 * from the instance and reads its styles, inheritAttrs, props and components from the companion.
 * The class names used in the render match the keys of styles0.
 */
package uni.UNI05186D0

import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VNode
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue.createElementVNode
import io.dcloud.uniapp.vue.normalizeCssStyles
import io.dcloud.uniapp.vue.normalizePropsOptions
import io.dcloud.uniapp.vue.padStyleMapOf
import io.dcloud.uts.Map
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.utsMapOf

/**
 * The page-head component: the page title, centred, in a text.
 */
open class GenComponentsPageHeadPageHead : VueComponent {
    constructor(instance: ComponentInternalInstance) : super(instance) {}
    /**
     * Each read looks up the "title" entry of the instance's props map and casts it to String.
     */
    open var title: String by `$props`
    override fun `$render`(): VNode {
        return createElementVNode("view", utsMapOf("class" to "common-page-head"), utsArrayOf(
            createElementVNode("text", utsMapOf("class" to "common-page-head-title"), title, 1 /* TEXT */)
        ))
    }
    companion object {
        val styles: Map<String, Map<String, Map<String, Any>>>
            get() {
                // Because these are getters, every read builds fresh maps. This sheet is
                // normalised together with the app sheet, which is currently empty.
                return normalizeCssStyles(utsArrayOf(styles0), utsArrayOf(GenApp.styles))
            }
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                return utsMapOf("common-page-head" to padStyleMapOf(utsMapOf("paddingTop" to "35rpx", "paddingBottom" to "35rpx", "alignItems" to "center")), "common-page-head-title" to padStyleMapOf(utsMapOf("height" to "88rpx", "lineHeight" to "88rpx", "fontSize" to "15px", "color" to "#BEBEBE")))
            }
        var inheritAttrs = true
        /**
         * Declares title as a String prop with the empty string as its default. It is normalised
         * once, when the companion initialises.
         */
        var props: Map<String, Map<String, Any?>> = normalizePropsOptions(utsMapOf("title" to utsMapOf("type" to "String", "default" to "")))
        var components: Map<String, CreateVueComponent> = utsMapOf()
    }
}
