/*
 * Stores app-wide settings such as the tab bar, entry paths and global style, and holds callbacks
 * back until a ready flag is set to true.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray

open class Config {
    var tabBar: Map<String, Any>? = null
    var realEntryPagePath: String = ""
    var entryPagePath: String = ""
    var globalStyle: Map<String, Any> = Map()
    var conditionUrl: String = ""
    var uniIdRouter: Map<String, Any> = Map()
    private var _ready: Boolean = false
    private var callbacks: UTSArray<() -> Unit> = UTSArray()
    /**
     * If ready is already true, the callback runs at once. Otherwise it is queued, and setting
     * ready to true later runs the queue in order.
     */
    fun onReady(callback: () -> Unit) {
        if (_ready) {
            callback.invoke()
        } else {
            callbacks.push(callback)
        }
    }
    var ready: Boolean
        set(value) {
            this._ready = value
            if (value) {
                // run the callbacks queued before ready, then drop them
                callbacks.forEach(fun(callback: () -> Unit){
                    callback.invoke()
                }
                )
                callbacks.setLength(0)
            }
        }
        get() {
            return this._ready
        }
}
