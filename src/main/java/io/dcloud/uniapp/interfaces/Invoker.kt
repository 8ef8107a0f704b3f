package io.dcloud.uniapp.interfaces

import java.lang.reflect.Type

/**
 * Calls one component property setter or method found by its annotation.
 */
interface Invoker {
    /**
     * receiver is the component instance the member belongs to.
     */
    fun invoke(receiver: Any, vararg args: Any?): Any?

    fun getParameterTypes(): Array<Type>

    /** Whether the call must be made on the UI thread. */
    fun isRunOnUIThread(): Boolean
}
