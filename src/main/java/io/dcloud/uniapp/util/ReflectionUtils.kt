package io.dcloud.uniapp.util

/**
 * Reflective creation and calls of classes that may be absent. Every failure gives null.
 */
object ReflectionUtils {

    fun newInstance(className: String): Any? {
        return try {
            // Needs a no-argument constructor; a private one fails with an access error, since
            // accessibility is not changed, and gives null.
            Class.forName(className).getDeclaredConstructor().newInstance()
        } catch (e: Throwable) {
            null
        }
    }

    fun newInstance(className: String, types: Array<out Class<*>>, args: Array<out Any?>): Any? {
        return try {
            // getConstructor finds public constructors only, and types must match the declared
            // parameter types exactly.
            Class.forName(className).getConstructor(*types).newInstance(*args)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * A null receiver calls a static method.
     */
    fun invokeMethod(className: String, method: String, receiver: Any?, types: Array<out Class<*>>, args: Array<out Any?>): Any? {
        return try {
            // Finds methods declared on this class only, not inherited ones; an exception thrown
            // by the method itself also gives null.
            val m = Class.forName(className).getDeclaredMethod(method, *types)
            m.isAccessible = true
            m.invoke(receiver, *args)
        } catch (e: Throwable) {
            null
        }
    }
}
