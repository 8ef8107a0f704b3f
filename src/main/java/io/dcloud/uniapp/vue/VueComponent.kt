package io.dcloud.uniapp.vue

import io.dcloud.uniapp.runtime.IDocument
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import kotlin.reflect.KClass

/**
 * A component type is its class: the runtime builds it through its (ComponentInternalInstance)
 * constructor and reads its options from the companion.
 */
typealias CreateVueComponent = KClass<out VueComponent>

/**
 * The options a component's companion declares. styles: class → selector context → declarations.
 */
open class VueComponentOptions(
    val name: String,
    val inheritAttrs: Boolean,
    val props: Map<String, Map<String, Any?>>,
    val components: Map<String, CreateVueComponent>,
    val styles: Map<String, Map<String, Map<String, Any?>>>
)

/**
 * The runtime side of a mounted component.
 */
open class ComponentInternalInstance(val type: CreateVueComponent, val document: IDocument, val parent: ComponentInternalInstance?) {
    val renderCache = UTSArray<Any?>()
    var styles: Map<String, Map<String, Map<String, Any?>>> = Map()
    lateinit var proxy: VueComponent
    val props = Map<String, Any?>()
    val attrs = Map<String, Any?>()
    val refs = Map<String, Any?>()

    /**
     * Lifecycle hooks by name: "bm", "m", "bum", "um" and the page hooks (onLoad, onShow...).
     */
    val hooks = Map<String, UTSArray<Function<*>>>()
    var subTree: VNode? = null
}

/**
 * Base of the generated components. Properties delegate to `$data` and `$props`, which therefore
 * stay the same map objects for the component's life.
 */
open class VueComponent(instance: ComponentInternalInstance) {
    open var `$`: ComponentInternalInstance = instance
    val `$data` = Map<String, Any?>()
    open val `$props`: Map<String, Any?> get() = `$`.props
    open val `$attrs`: Map<String, Any?> get() = `$`.attrs
    open val `$refs`: Map<String, Any?> get() = `$`.refs

    open fun data(): Map<String, Any?> {
        return Map()
    }

    open fun `$initMethods`() {}

    open fun `$render`(): Any? {
        return null
    }

    /**
     * Runs before the first render: styles, then the methods (render reads them), then the data.
     */
    open fun `$initInstance`(options: VueComponentOptions) {
        `$`.styles = options.styles
        `$initMethods`()
        `$data`.putAll(data())
    }
}
