/*
 * Converts hyphenated map keys to camel case, recursing into nested maps and keeping insertion
 * order through a LinkedHashMap. Keys that are empty, have no hyphen, are in DomNode's whitelist
 * or start with a whitelisted prefix stay as they are.
 */
package io.dcloud.uniapp.extension

import io.dcloud.uniapp.dom.node.DomNode

fun Map<String, Any?>.convertCamelCase(): Map<String, Any?> {
    val converted: MutableMap<String, Any?> = LinkedHashMap<String, Any?>()
    try {
        this.forEach { (key, value) ->
            val newKey: String = key.toCamelCase()
            if (value is Map<*, *>) {
                converted[newKey] = (value as Map<String, Any?>).convertCamelCase()
            } else {
                converted[newKey] = value
            }
        }
        return converted;
    }
     catch (e: Exception) {
        // If anything throws during conversion, the caller gets the original map back unconverted.
        return this
    }
}


fun String.toCamelCase(): String {
    val key = this
    if (key.isEmpty()) {
        return key
    }
    if (!key.contains('-')) {
        return key
    }
    if (DomNode.camelCaseWhiteList.contains(key)) {
        return key
    }
    for(prefix in DomNode.camelCasePrefixWhiteList){
        if (key.startsWith(prefix)) {
            return key; // 命中前缀白名单，直接返回原始 key
        }
    }
    val builder = StringBuilder()
    var i = 0
    var isPre = false
    // Each hyphen is dropped and uppercases the next character, so "margin-top" becomes
    // "marginTop", "a--b" becomes "aB" and a trailing hyphen vanishes.
    while(i < key.length){
        val item = key[i]
        if (item == '-') {
            isPre = true
        } else if (isPre) {
            builder.append(item.uppercaseChar())
            isPre = false
        } else {
            builder.append(item)
        }
        i++
    }
    return builder.toString()
}
