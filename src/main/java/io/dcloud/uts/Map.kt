package io.dcloud.uts

/**
 * A JS Map: insertion-ordered, with set/has/delete beside the Kotlin map API.
 */
open class Map<K, V> : LinkedHashMap<K, V>() {
    /**
     * Puts the entry and returns this map, so calls chain as in JS.
     */
    operator fun set(key: K, value: V): Map<K, V> {
        put(key, value)
        return this
    }

    fun has(key: K): Boolean {
        return containsKey(key)
    }

    /**
     * Returns whether the key was present.
     */
    fun delete(key: K): Boolean {
        // Checked first because remove returns the old value, which is null both for a missing key
        // and for a key mapped to null.
        val had = containsKey(key)
        remove(key)
        return had
    }
}

fun <K, V> utsMapOf(vararg pairs: Pair<K, V>): Map<K, V> {
    val map = Map<K, V>()
    for (pair in pairs) {
        map.put(pair.first, pair.second)
    }
    return map
}
