package io.dcloud.uniapp.vue

import io.dcloud.uniapp.runtime.INode
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.utsMapOf

/**
 * type: a tag String (element), Fragment, or a CreateVueComponent. children: UTSArray<VNode>, a
 * String (text content) or null. The owner is the component whose render created the node; its
 * styles resolve the node's classes and its refs receive the node's ref.
 */
open class VNode(val type: Any, var props: Map<String, Any?>?, val children: Any?, val patchFlag: Number, val dynamicProps: UTSArray<String>?) {
    /**
     * Read at construction: a VNode made outside any render has no owner, so its classes get no
     * styles and its ref is ignored.
     */
    val owner: ComponentInternalInstance? = currentRenderingInstance
    var el: INode? = null
    var component: ComponentInternalInstance? = null
}

/**
 * Its children are mounted straight into the parent.
 */
object Fragment

/**
 * The component being set up (constructed, initialised, its beforeMount hooks run), if any.
 */
var currentInstance: ComponentInternalInstance? = null
    internal set
internal var currentRenderingInstance: ComponentInternalInstance? = null

/**
 * Components known by name to every render (resolveComponent's fallback after the local ones).
 */
val globalComponents = Map<String, CreateVueComponent>()

fun createElementVNode(type: Any, props: Map<String, Any?>? = null, children: Any? = null, patchFlag: Number = 0, dynamicProps: UTSArray<String>? = null): VNode {
    return VNode(type, props, children, patchFlag, dynamicProps)
}

fun createVNode(type: Any, props: Map<String, Any?>? = null, children: Any? = null, patchFlag: Number = 0, dynamicProps: UTSArray<String>? = null): VNode {
    return VNode(type, props, children, patchFlag, dynamicProps)
}

object RenderHelpers {
    /**
     * For a number n: renderItem(i + 1, i, null, null) for i in 0 until n.
     */
    fun <T> renderList(source: Number, renderItem: (value: Number, key: Number, index: Number?, cached: Any?) -> T): UTSArray<T> {
        val list = UTSArray<T>()
        // renderList(3) calls renderItem with (1,0), (2,1), (3,2); a fraction is truncated, and
        // zero or a negative gives an empty list.
        for (i in 0 until source.toInt()) {
            list.add(renderItem(i + 1, i, null, null))
        }
        return list
    }
}

/**
 * The component registered under name (in the rendering component's components, then globally),
 * or the name itself, which then makes an element.
 */
fun resolveComponent(name: String): Any {
    val local = currentRenderingInstance?.let { componentOptions(it.type).components[name] }
    // An unknown name comes back as a String, which mount then treats as an element tag.
    return local ?: globalComponents[name] ?: name
}

fun padStyleMapOf(style: Map<String, Any>): Map<String, Map<String, Any>> {
    // The declarations go under the "" context, the one putClassStyles reads.
    return utsMapOf("" to style)
}

/**
 * Merges the style sheets per class and selector context: app sheets first, then the component's
 * own, so the component's declarations win.
 */
fun normalizeCssStyles(styles: UTSArray<Map<String, Map<String, Map<String, Any>>>>, appStyles: UTSArray<Map<String, Map<String, Map<String, Any>>>> = utsArrayOf()): Map<String, Map<String, Map<String, Any>>> {
    val result = Map<String, Map<String, Map<String, Any>>>()
    // App sheets go first, so app .a {color:red} with component .a {color:blue} gives blue. Fresh
    // maps are filled, so the inputs stay unchanged.
    for (sheet in appStyles + styles) {
        for ((cls, contexts) in sheet) {
            val target = result.getOrPut(cls) { Map() }
            for ((context, declarations) in contexts) {
                target.getOrPut(context) { Map() }.putAll(declarations)
            }
        }
    }
    return result
}

/**
 * The props options as declared: each prop's type, default and required.
 */
fun normalizePropsOptions(raw: Map<String, Map<String, Any?>>): Map<String, Map<String, Any?>> {
    // Returns the same map, not a copy.
    return raw
}

fun onBeforeMount(hook: () -> Unit, target: ComponentInternalInstance? = currentInstance) {
    // Outside setup, with no target, the hook is dropped.
    target?.hooks?.getOrPut("bm") { UTSArray() }?.push(hook)
}

fun getComponentName(component: CreateVueComponent): String {
    return component.java.simpleName
}
