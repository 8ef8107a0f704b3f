/*
 * Keeps a list of wrapped key listeners for each event name and hands a KeyEvent to them in the
 * order they were registered, stopping at the first one that returns true. Registration stores the
 * event name under "keyEvent" in each wrapper's args, so a wrapper can later be removed without
 * its name. Dispatch drops invalid wrappers, and runs each listener either directly or by blocking
 * until it has run on the DOM coroutine dispatcher.
 */
package io.dcloud.uniapp.appframe.common

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.interfaces.IEventHelper
import io.dcloud.uniapp.runtime.KeyEvent
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.UniCallbackWrapper
import kotlin.Function
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

class KeyEventHelper(var appid: String, var singleThread: Boolean) :
    IEventHelper<(res: KeyEvent) -> Boolean, KeyEvent> {

    private val cacheEventMap: MutableMap<String, MutableList<UniCallbackWrapper>> = mutableMapOf()

    override fun addEventListener(keyEvent: String, listener: (res: KeyEvent) -> Boolean): UniCallbackWrapper {
        return getCallbackWrapper(keyEvent, listener)
    }

    fun addEventListener(eventType: String, callFunc: Function<*>): UniCallbackWrapper {
        return getCallbackWrapper(eventType, callFunc)
    }

    private fun getCallbackWrapper(eventType: String, callFunc: Function<*>): UniCallbackWrapper {
        val wrapper = UniCallbackWrapper(callFunc)
        // This tag is what lets removeEventListener(callbackWrapper) find the right list later.
        wrapper.args = io.dcloud.uts.Map<String, Any?>().set("keyEvent", eventType)
        if (cacheEventMap.containsKey(eventType)) {
            cacheEventMap[eventType]?.add(wrapper)
        } else {
            cacheEventMap[eventType] = mutableListOf<UniCallbackWrapper>().apply {
                add(wrapper)
            }
        }
        return wrapper
    }

    override fun removeEventListener(callbackWrapper: UniCallbackWrapper) {
        // If no name can be read from the args, nothing is removed and off() is not called.
        UniUtil.getString(callbackWrapper.args?.get("keyEvent"))?.let {
            removeEventListener(it, callbackWrapper)
        }
    }

    override fun removeEventListener(keyEvent: String, callbackWrapper: UniCallbackWrapper) {
        // A name's list is never removed from the map, even when it becomes empty, so
        // containsEvent stays true after every listener for that name is gone.
        if (cacheEventMap.containsKey(keyEvent)) {
            cacheEventMap[keyEvent]?.remove(callbackWrapper)
            callbackWrapper.off()
        }
    }

    override fun dispatchEvent(keyEvent: String, res: KeyEvent): Boolean {
        if (cacheEventMap.containsKey(keyEvent)) {
            cacheEventMap[keyEvent]?.let {
                val removeList = mutableListOf<UniCallbackWrapper>()
                for (listener in it) {
                    if (listener.isValid()) {
                        if (execute(listener, res)) {
                            // Returning here skips the removeAll below, so invalid wrappers found
                            // so far stay until a dispatch that runs to the end.
                            return true
                        }
                    } else {
                        removeList.add(listener)
                    }
                }
                // Removal happens after the loop because removing while iterating the same list
                // would fail.
                it.removeAll(removeList)
            }
        }
        return false
    }

    private fun execute(listener: UniCallbackWrapper, res: KeyEvent): Boolean {
        // && binds tighter than ||, so this reads (singleThread && on UI thread) || on DOM thread;
        // for example, singleThread false on the UI thread takes the blocking branch.
        if (singleThread && UniSDKEngine.queueManager.isOnUIThread() || UniSDKEngine.queueManager.isOnDomThread()) {
            return UniUtil.getBoolean(listener.invoke(res), false)
        } else {
            // 阻塞等待 DOM 线程上的监听结果
            var value = false
            // runBlocking holds the calling thread until the DOM-dispatched call finishes, so the
            // caller still gets the listener's boolean.
            runBlocking {
                value = CoroutineScope(UniSDKEngine.queueManager.domCoroutineDispatcher).async {
                    return@async UniUtil.getBoolean(listener.invoke(res), false)
                }.await()
            }
            return value
        }
    }

    override fun destroy() {
        // Wrappers are dropped without off() being called on them.
        cacheEventMap.clear()
    }

    override fun containsEvent(eventType: String): Boolean {
        return cacheEventMap.containsKey(eventType)
    }

    override fun belongToEvent(eventType: String): Boolean {
        when (eventType) {
            "onKeyUp" -> {
                return true
            }
            "onKeyDown" -> {
                return true
            }
            "onBackButton" -> {
                return true
            }
            "onKeyLongPress" -> {
                return true
            }
            else -> return false
        }
    }
}
