package io.dcloud.uniapp.ui

import io.dcloud.uniapp.interfaces.Invoker

/**
 * Finds a component class's annotated prop setters and methods by name.
 */
interface IComponentHolder {
    /**
     * Null when the name has no annotated setter.
     */
    fun getPropertyInvoker(name: String?): Invoker?

    fun getMethodInvoker(name: String?): Invoker?
}
