/*
 * Wraps one reflected Method as an Invoker: invoke spreads the arguments into Method.invoke on the
 * given receiver, and the UI-thread flag is only stored and reported back.
 */
package io.dcloud.uniapp.common

import io.dcloud.uniapp.interfaces.Invoker
import java.lang.reflect.Method
import java.lang.reflect.Type

/**
 * Invokes one reflected method.
 */
class MethodInvoker(private val method: Method, private val runOnUIThread: Boolean) : Invoker {

    override fun invoke(receiver: Any, vararg args: Any?): Any? {
        return method.invoke(receiver, *args)
    }

    override fun getParameterTypes(): Array<Type> {
        return method.genericParameterTypes
    }

    override fun isRunOnUIThread(): Boolean {
        return runOnUIThread
    }
}
