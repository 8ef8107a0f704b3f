package io.dcloud.uniapp.interfaces

import io.dcloud.uts.UniCallbackWrapper

/**
 * Keeps listeners of type L by event type and dispatches events of type E to them.
 */
interface IEventHelper<L, E> {
    /**
     * The returned wrapper is the handle for removing this listener.
     */
    fun addEventListener(eventType: String, listener: L): UniCallbackWrapper

    fun removeEventListener(callbackWrapper: UniCallbackWrapper)

    /**
     * Removes the listener only from the given event type.
     */
    fun removeEventListener(eventType: String, callbackWrapper: UniCallbackWrapper)

    /** Returns true when a listener handled the event. */
    fun dispatchEvent(eventType: String, res: E): Boolean

    fun destroy()

    fun containsEvent(eventType: String): Boolean

    /** Whether this helper handles events of this type. */
    fun belongToEvent(eventType: String): Boolean
}
