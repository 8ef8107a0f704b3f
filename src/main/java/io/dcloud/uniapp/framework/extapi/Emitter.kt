/*
 * Keeps named event listeners and calls them in registration order on emit. map holds every
 * listener per event name, and onceMap holds the subset added through once, which also sits in
 * map, so the two lists must be kept in step. After emit has run every listener, it removes the
 * once listeners from both lists. Calling off without a callback drops the event name from both
 * maps.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uniapp.vue.shared.callFunction

class Emitter {
    var map: Map<String, UTSArray<Function<*>>> = Map<String, UTSArray<Function<*>>>()
    var onceMap: Map<String, UTSArray<Function<*>>> = Map<String, UTSArray<Function<*>>>()

    fun on(eventName: String, callback: Function<*>) {
        if (!map.has(eventName)) {
            map.set(eventName, UTSArray<Function<*>>())
        }
        (map.get(eventName)!!).push(callback)
    }

    fun once(eventName: String, callback: Function<*>) {
        // The callback goes into map so that emit calls it; its onceMap entry only marks it for
        // removal after the first emit.
        on(eventName, callback)

        if (!this.onceMap.has(eventName)) {
            this.onceMap.set(eventName, UTSArray<Function<*>>())
        }
        (this.onceMap.get(eventName)!!).push(callback)
    }

    fun off(eventName: String, callback: Function<*>? = null) {
        if (callback == null) {
            this.map.delete(eventName)
            this.onceMap.delete(eventName)
            return
        }

        val callbacks = this.map.get(eventName)
        val onceCallbacks = this.onceMap.get(eventName)
        if (callbacks != null) {
            // lastIndexOf removes the newest registration when a callback was added more than
            // once, and onceMap is touched only if map held the callback.
            val index = callbacks.lastIndexOf(callback)
            if (index != -1) {
                callbacks.splice(index, 1)
                if (onceCallbacks != null) {
                    val onceIndex = onceCallbacks.lastIndexOf(callback)
                    if (onceIndex != -1) {
                        onceCallbacks.splice(onceIndex, 1)
                    }
                }
            }
        }
    }

    fun emit(eventName: String, vararg spreadArgs: Any?) {
        val args = UTSArray(*spreadArgs)
        val callbacks = this.map.get(eventName)
        val onceCallbacks = this.onceMap.get(eventName)
        // Removal from callbacks waits until the loop ends so that the array being iterated does
        // not change under it.
        val delOnceCacheCallbacks: UTSArray<Function<*>> = UTSArray<Function<*>>()
        if (callbacks != null) {
            for (callback in callbacks) {
                // a failing listener must not stop the remaining ones
                try {
                    callFunction(callback, args)
                } catch (error: Throwable) {
                }
                if (onceCallbacks != null) {
                    val onceIndex = onceCallbacks.indexOf(callback)
                    if (onceIndex != -1) {
                        onceCallbacks.splice(onceIndex, 1)
                        delOnceCacheCallbacks.push(callback)
                    }
                }
            }

            // For example, with callbacks [A, B] and once [B], emit calls A and then B, and
            // callbacks ends as [A].
            for (callback in delOnceCacheCallbacks) {
                val index = callbacks.indexOf(callback)
                if (index != -1) {
                    callbacks.splice(index, 1)
                }
            }
        }
    }
}
