package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.extension.toCamelCase

/**
 * A node's style values in insertion order. get, set, putAll and removeProperty only store;
 * setProperty goes through the node's updateStyle so the value also reaches layout and the component.
 */
class CSSStyleDeclaration(private val node: INode? = null) {
    private val styleMap = LinkedHashMap<String, Any?>()

    /**
     * The live map, not a copy.
     */
    fun getStyleMap(): MutableMap<String, Any?> = styleMap

    fun putAll(map: Map<String, Any?>) {
        styleMap.putAll(map)
    }

    operator fun get(key: String): Any? = styleMap[key]

    operator fun set(key: String, value: Any?) {
        styleMap[key] = value
    }

    fun removeProperty(name: String) {
        styleMap.remove(name)
    }

    fun setProperty(name: String, value: Any?) {
        // The name goes to camelCase first, for example "font-size" becomes "fontSize". Without a
        // node nothing is stored.
        node?.updateStyle(mapOf(name.toCamelCase() to value))
    }
}
