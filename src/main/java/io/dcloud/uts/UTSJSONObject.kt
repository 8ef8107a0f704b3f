package io.dcloud.uts

import io.dcloud.uts.json.IJsonStringify

/**
 * A free-form JSON object: string keys to any values, with typed getters that return null when
 * the value has another type.
 */
open class UTSJSONObject() : UTSObject(), IJsonStringify {
    /**
     * Insertion-ordered, and toJSON returns this map, so JSON.stringify writes the keys in
     * insertion order.
     */
    private val values = Map<String, Any?>()

    /**
     * The entries are copied, so later changes to data do not show here.
     */
    constructor(data: kotlin.collections.Map<String, Any?>?) : this() {
        if (data != null) {
            values.putAll(data)
        }
    }

    operator fun get(key: String): Any? {
        return values[key]
    }

    operator fun set(key: String, value: Any?) {
        values[key] = value
    }

    fun getBoolean(key: String): Boolean? {
        return values[key] as? Boolean
    }

    fun getString(key: String): String? {
        return values[key] as? String
    }

    fun getString(key: String, def: String): String {
        return getString(key) ?: def
    }

    /**
     * A nested map is wrapped as a UTSJSONObject.
     */
    @Suppress("UNCHECKED_CAST")
    fun getJSON(key: String): UTSJSONObject? {
        // A plain map is wrapped in a new object holding a copy of its entries, so set on the
        // result leaves this object unchanged.
        return when (val v = values[key]) {
            is UTSJSONObject -> v
            is kotlin.collections.Map<*, *> -> UTSJSONObject(v as kotlin.collections.Map<String, Any?>)
            else -> null
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun getArray(key: String): UTSArray<Any?>? {
        // A UTSArray comes back as itself; any other list comes back as a copy.
        return when (val v = values[key]) {
            is UTSArray<*> -> v as UTSArray<Any?>
            is List<*> -> UTSArray(*v.toTypedArray())
            else -> null
        }
    }

    override fun toJSON(): Any? {
        return values
    }
}
