package io.dcloud.uniapp.vue

import io.dcloud.uniapp.extension.toCamelCase
import io.dcloud.uniapp.runtime.Event
import io.dcloud.uniapp.runtime.IDocument
import io.dcloud.uniapp.runtime.INode
import io.dcloud.uniapp.vue.shared.callFunction
import io.dcloud.uniapp.vue.shared.invokeHook
import io.dcloud.uniapp.vue.shared.removePageInfo
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.utsMapOf
import java.util.WeakHashMap

/**
 * Weak keys let an unreferenced container drop its root entry.
 */
private val roots = WeakHashMap<INode, VNode>()
/**
 * Entries are never removed; each component type is read once per process.
 */
private val optionsCache = HashMap<CreateVueComponent, VueComponentOptions>()
private val whitespace = Regex("\\s+")

/**
 * Mounts vnode as the container's root, unmounting the previous root first. A null vnode only
 * unmounts, and then the document's page registration is dropped as well.
 */
fun render(document: IDocument, vnode: VNode?, container: INode) {
    // The old root is fully unmounted (hooks run, elements removed) before the new one mounts.
    roots.remove(container)?.let { unmount(it, true) }
    if (vnode == null) {
        removePageInfo(document)
        return
    }
    mount(document, vnode, container)
    // Recorded after mounting, so a mount that throws leaves no root entry.
    roots[container] = vnode
}

/**
 * The options of a component type, read once from its companion's getters.
 */
@Suppress("UNCHECKED_CAST")
internal fun componentOptions(type: CreateVueComponent): VueComponentOptions = optionsCache.getOrPut(type) {
    // The class must have a public static Companion field; otherwise this throws and nothing is
    // cached.
    val companion = type.java.getField("Companion").get(null)
    // A missing getter, or one that returns null, gives def. A non-Boolean InheritAttrs throws on
    // the cast below.
    val read = { name: String, def: Any -> runCatching { companion.javaClass.getMethod("get$name").invoke(companion) }.getOrNull() ?: def }
    VueComponentOptions(
        type.java.simpleName,
        read("InheritAttrs", true) as Boolean,
        read("Props", Map<String, Any?>()) as Map<String, Map<String, Any?>>,
        read("Components", Map<String, Any?>()) as Map<String, CreateVueComponent>,
        read("Styles", Map<String, Any?>()) as Map<String, Map<String, Map<String, Any?>>>
    )
}

private fun mount(document: IDocument, vnode: VNode, container: INode) {
    val type = vnode.type
    when {
        type is String -> mountElement(document, vnode, type, container)
        // Fragment children go straight into the same container.
        type === Fragment -> children(vnode).forEach { mount(document, it, container) }
        else -> @Suppress("UNCHECKED_CAST") mountComponent(document, vnode, type as CreateVueComponent, container)
    }
}

/**
 * Creates the element with its attributes and style (the owner's class styles, in class order,
 * then the inline style), adds its listeners, mounts its children and appends it.
 */
@Suppress("UNCHECKED_CAST")
private fun mountElement(document: IDocument, vnode: VNode, tag: String, container: INode) {
    val props = vnode.props ?: Map()
    val classes = classNames(props["class"])
    val style = Map<String, Any?>()
    // Class styles go in first and the inline style after, so class color red with style color
    // blue gives blue.
    putClassStyles(style, classes, vnode.owner?.styles)
    (props["style"] as? kotlin.collections.Map<String, Any?>)?.let { style.putAll(it) }
    val attrs = Map<String, Any?>()
    val listeners = Map<String, Function<*>>()
    for ((key, value) in props) {
        when {
            // These keys are consumed by the renderer rather than passed as attributes; null
            // values are dropped.
            key == "key" || key == "ref" || key == "ref_for" || key == "class" || key == "style" || value == null -> {}
            // onClick becomes click and onTouchStart becomes touchStart.
            isListener(key) -> listeners[key[2].lowercase() + key.substring(3)] = value as Function<*>
            else -> attrs[key] = value
        }
    }
    // Text children reach the element as its value attribute.
    if (vnode.children is String) {
        attrs["value"] = vnode.children
    }
    val el = document.createElement(tag, utsMapOf("attrs" to attrs, "style" to style))
    el.classList.addAll(classes)
    for ((event, handler) in listeners) {
        // Each handler call is followed by notifyLayout, so changes it makes get laid out.
        el.addEventListener(event) { e: Event ->
            callFunction(handler, utsArrayOf(e))
            document.notifyLayout()
        }
    }
    vnode.el = el
    // Children mount before el is appended, so the subtree is built detached and added in one
    // step.
    children(vnode).forEach { mount(document, it, el) }
    container.appendChild(el)
    setRef(vnode, el)
}

/**
 * Splits the vnode's props into the declared props (with defaults for the missing ones) and attrs,
 * builds and initialises the component, runs its beforeMount hooks, renders and mounts its tree.
 */
private fun mountComponent(document: IDocument, vnode: VNode, type: CreateVueComponent, container: INode) {
    val options = componentOptions(type)
    val instance = ComponentInternalInstance(type, document, vnode.owner)
    vnode.component = instance
    for ((key, value) in vnode.props ?: Map()) {
        // These keys are never passed to the component, as props or as attrs.
        if (key == "key" || key == "ref" || key == "ref_for") continue
        // Keys are compared with the declared props after toCamelCase; unmatched ones keep their
        // original key in attrs.
        val name = key.toCamelCase()
        if (options.props.containsKey(name)) instance.props[name] = value else instance.attrs[key] = value
    }
    for ((name, prop) in options.props) {
        // A missing prop gets its declared default value as stored, or null when it has none.
        if (!instance.props.containsKey(name)) instance.props[name] = prop["default"]
    }
    val prevInstance = currentInstance
    // Hooks registered during setup attach to this instance; the finally restores the outer
    // instance for nested or failing setups.
    currentInstance = instance
    try {
        instance.proxy = type.java.getConstructor(ComponentInternalInstance::class.java).newInstance(instance)
        instance.proxy.`$initInstance`(options)
        invokeHook(instance, "bm")
    } finally {
        currentInstance = prevInstance
    }
    val prevRendering = currentRenderingInstance
    // Vnodes created while $render runs take this instance as their owner.
    currentRenderingInstance = instance
    val subTree = try {
        // $render must return a single VNode; anything else throws here.
        instance.proxy.`$render`() as VNode
    } finally {
        currentRenderingInstance = prevRendering
    }
    // Attrs fall through only to an element root, never to a component or Fragment root.
    if (options.inheritAttrs && instance.attrs.isNotEmpty() && subTree.type is String) {
        subTree.props = fallThrough(subTree.props, instance.attrs, vnode.owner?.styles)
    }
    instance.subTree = subTree
    mount(document, subTree, container)
    // A Fragment root leaves el null.
    vnode.el = subTree.el
    // Mounted hooks run only after the whole subtree is in the container.
    invokeHook(instance, "m")
    setRef(vnode, instance.proxy)
}

/**
 * The root element's props with the component's attrs added: classes joined, the rest overriding.
 * The attrs' classes are resolved here with the parent's styles (the owner of the attrs), into a
 * style below the root's own inline style and the attrs' style.
 */
@Suppress("UNCHECKED_CAST")
private fun fallThrough(props: Map<String, Any?>?, attrs: Map<String, Any?>, parentStyles: Map<String, Map<String, Map<String, Any?>>>?): Map<String, Any?> {
    val merged = Map<String, Any?>()
    props?.let { merged.putAll(it) }
    val style = Map<String, Any?>()
    putClassStyles(style, classNames(attrs["class"]), parentStyles)
    (props?.get("style") as? kotlin.collections.Map<String, Any?>)?.let { style.putAll(it) }
    (attrs["style"] as? kotlin.collections.Map<String, Any?>)?.let { style.putAll(it) }
    for ((key, value) in attrs) {
        // class is joined, so "a" and "b" give "a b"; every other attr overwrites the root's prop.
        merged[key] = if (key == "class" && merged[key] != null) "${merged[key]} $value" else value
    }
    // mountElement later puts the owner's class styles for the joined classes beneath this map, so
    // these declarations win over them.
    merged["style"] = style
    return merged
}

/**
 * Unmounts a tree: components run their beforeUnmount/unmounted hooks and drop their refs; only
 * the topmost element of the tree is removed from the DOM (its removal takes its subtree along).
 */
private fun unmount(vnode: VNode, doRemove: Boolean) {
    val instance = vnode.component
    when {
        instance != null -> {
            // beforeUnmount runs before the subtree goes, unmounted after it.
            invokeHook(instance, "bum")
            instance.subTree?.let { unmount(it, doRemove) }
            invokeHook(instance, "um")
            // Refs are cleared only after the whole subtree is unmounted.
            instance.refs.clear()
        }
        vnode.type === Fragment -> children(vnode).forEach { unmount(it, doRemove) }
        else -> {
            // Children are unmounted without removal; removing this element takes them along.
            children(vnode).forEach { unmount(it, false) }
            if (doRemove) {
                vnode.el?.remove()
            }
        }
    }
}

/**
 * Stores the node (element) or the component proxy under the vnode's ref in its owner's refs; with
 * ref_for the refs entry is an array collecting every node rendered under that ref.
 */
@Suppress("UNCHECKED_CAST")
private fun setRef(vnode: VNode, value: Any) {
    val ref = vnode.props?.get("ref") as? String ?: return
    val refs = vnode.owner?.refs ?: return
    // ref_for must be Boolean true; the string "true" does not count.
    if (vnode.props?.get("ref_for") == true) {
        // The array is created on first use and shared by later nodes with the same ref.
        val list = refs[ref] as? UTSArray<Any?> ?: UTSArray<Any?>().also { refs[ref] = it }
        // includes stops the same node or proxy from being pushed twice.
        if (!list.includes(value)) {
            list.push(value)
        }
    } else {
        refs[ref] = value
    }
}

private fun classNames(value: Any?): List<String> {
    // Splits on any run of whitespace: " a  b " gives a and b.
    return (value as? String)?.split(whitespace)?.filter { it.isNotEmpty() } ?: emptyList()
}

/**
 * The plain ("" context) declarations of each class, in class order.
 */
private fun putClassStyles(style: Map<String, Any?>, classes: List<String>, styles: Map<String, Map<String, Map<String, Any?>>>?) {
    for (cls in classes) {
        // Only the "" context is read; declarations under any other context key are not applied
        // here.
        styles?.get(cls)?.get("")?.let { style.putAll(it) }
    }
}

private fun isListener(key: String): Boolean {
    // onclick stays an attribute; only onClick is a listener.
    return key.length > 2 && key.startsWith("on") && key[2].isUpperCase()
}

private fun children(vnode: VNode): List<VNode> {
    // Non-VNode entries are skipped, and a String child gives no children.
    return (vnode.children as? UTSArray<*>)?.filterIsInstance<VNode>() ?: emptyList()
}
