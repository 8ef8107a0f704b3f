package uni.UNI05186D0

import io.dcloud.uniapp.framework.BasePage
import io.dcloud.uniapp.framework.SliderChangeEvent
import io.dcloud.uniapp.framework.UniSliderElement
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.Fragment
import io.dcloud.uniapp.vue.RenderHelpers
import io.dcloud.uniapp.vue.VNode
import io.dcloud.uniapp.vue.createElementVNode
import io.dcloud.uniapp.vue.createVNode
import io.dcloud.uniapp.vue.normalizeCssStyles
import io.dcloud.uniapp.vue.normalizePropsOptions
import io.dcloud.uniapp.vue.padStyleMapOf
import io.dcloud.uniapp.vue.resolveComponent
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.utsMapOf

open class GenPagesIndexIndex : BasePage {
    constructor(instance: ComponentInternalInstance) : super(instance) {}
    override fun `$render`(): VNode {
        val _cache = this.`$`.renderCache
        val _component_page_head = resolveComponent("page-head")
        val _component_slider = resolveComponent("slider")
        with(this) {
            return createElementVNode("scroll-view", utsMapOf("class" to "page"), utsArrayOf(
                createVNode(_component_page_head, utsMapOf("title" to title), null, 8 /* PROPS */, utsArrayOf(
                    "title"
                )),
                createElementVNode("view", utsMapOf("class" to "flex-row"), utsArrayOf(
                    createElementVNode("view", utsMapOf("class" to "flex-fill"), utsArrayOf(
                        createElementVNode(Fragment, null, RenderHelpers.renderList(25, fun(_, index1, _, _): VNode {
                            return createVNode(_component_slider, utsMapOf("ref_for" to true, "ref" to "slider1", "key" to index1, "class" to "slider", "onChanging" to sliderChanging, "onChange" to sliderChange, "value" to sliderValue, "block-size" to 20, "show-value" to true), null, 8 /* PROPS */, utsArrayOf(
                                "onChanging",
                                "onChange",
                                "value"
                            ))
                        }), 64 /* STABLE_FRAGMENT */)
                    )),
                    createElementVNode("view", utsMapOf("class" to "flex-fill"), utsArrayOf(
                        createElementVNode(Fragment, null, RenderHelpers.renderList(25, fun(_, index2, _, _): VNode {
                            return createVNode(_component_slider, utsMapOf("ref_for" to true, "ref" to "slider2", "key" to index2, "class" to "slider", "onChanging" to sliderChanging, "onChange" to sliderChange, "value" to sliderValue, "block-size" to 20, "show-value" to true), null, 8 /* PROPS */, utsArrayOf(
                                "onChanging",
                                "onChange",
                                "value"
                            ))
                        }), 64 /* STABLE_FRAGMENT */)
                    )),
                    createElementVNode("view", utsMapOf("class" to "flex-fill"), utsArrayOf(
                        createElementVNode(Fragment, null, RenderHelpers.renderList(25, fun(_, index3, _, _): VNode {
                            return createVNode(_component_slider, utsMapOf("ref_for" to true, "ref" to "slider3", "key" to index3, "class" to "slider", "onChanging" to sliderChanging, "onChange" to sliderChange, "value" to sliderValue, "block-size" to 20, "show-value" to true), null, 8 /* PROPS */, utsArrayOf(
                                "onChanging",
                                "onChange",
                                "value"
                            ))
                        }), 64 /* STABLE_FRAGMENT */)
                    )),
                    createElementVNode("view", utsMapOf("class" to "flex-fill"), utsArrayOf(
                        createElementVNode(Fragment, null, RenderHelpers.renderList(25, fun(_, index4, _, _): VNode {
                            return createVNode(_component_slider, utsMapOf("ref_for" to true, "ref" to "slider4", "key" to index4, "class" to "slider", "onChanging" to sliderChanging, "onChange" to sliderChange, "value" to sliderValue, "block-size" to 20, "show-value" to true), null, 8 /* PROPS */, utsArrayOf(
                                "onChanging",
                                "onChange",
                                "value"
                            ))
                        }), 64 /* STABLE_FRAGMENT */)
                    ))
                ))
            ))
        }
    }
    open var title: String by `$data`
    open var sliderValue: Number by `$data`
    override fun `data`(): Map<String, Any?> {
        return utsMapOf("title" to "slider 滑块 x 100", "sliderValue" to 50)
    }
    override fun `$initMethods`() {
        this.sliderChange = fun(e: SliderChangeEvent) {
            this.updateSliderValue(e.detail.value)
        }
        this.sliderChanging = fun(e: SliderChangeEvent) {
            this.updateSliderValue(e.detail.value)
        }
        // keeps every slider of all four columns on the same value
        this.updateSliderValue = fun(value: Number) {
            for (element in (this.`$refs`["slider1"] as UTSArray<UniSliderElement>)) {
                element.value = value
            }
            for (element in (this.`$refs`["slider2"] as UTSArray<UniSliderElement>)) {
                element.value = value
            }
            for (element in (this.`$refs`["slider3"] as UTSArray<UniSliderElement>)) {
                element.value = value
            }
            for (element in (this.`$refs`["slider4"] as UTSArray<UniSliderElement>)) {
                element.value = value
            }
        }
    }
    open lateinit var sliderChange: (e: SliderChangeEvent) -> Unit
    open lateinit var sliderChanging: (e: SliderChangeEvent) -> Unit
    open lateinit var updateSliderValue: (value: Number) -> Unit
    companion object {
        val styles: Map<String, Map<String, Map<String, Any>>>
            get() {
                return normalizeCssStyles(utsArrayOf(styles0), utsArrayOf(GenApp.styles))
            }
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                return utsMapOf("page" to padStyleMapOf(utsMapOf("flex" to 1)), "flex-row" to padStyleMapOf(utsMapOf("flexDirection" to "row")), "flex-fill" to padStyleMapOf(utsMapOf("flex" to 1)), "slider" to padStyleMapOf(utsMapOf("margin" to "1 0.5")))
            }
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any?>> = utsMapOf()
        var emits: Map<String, Any?> = utsMapOf()
        var props: Map<String, Map<String, Any?>> = normalizePropsOptions(utsMapOf())
        var propsNeedCastKeys: UTSArray<String> = utsArrayOf()
        var components: Map<String, CreateVueComponent> = utsMapOf()
    }
}
