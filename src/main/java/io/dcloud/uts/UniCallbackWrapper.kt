package io.dcloud.uts

/**
 * Wraps a listener for the node, page and key event registries. invoke calls it the JS way: a
 * missing argument is null and extra arguments are dropped.
 */
class UniCallbackWrapper(private val fn: Function<*>) {
    /**
     * Free-form metadata of the registry that holds the wrapper (for example its event type).
     */
    var args: Map<String, Any?>? = null

    private var valid = true

    @Suppress("UNCHECKED_CAST")
    fun invoke(vararg args: Any?): Any? {
        // An index past the end reads as null, so a two-parameter listener given one argument gets
        // null as its second argument.
        val a = { i: Int -> if (i < args.size) args[i] else null }
        // Dispatch is by arity through the FunctionN interfaces; a listener with more than four
        // parameters throws.
        return when (fn) {
            is Function0<*> -> fn()
            is Function1<*, *> -> (fn as (Any?) -> Any?)(a(0))
            is Function2<*, *, *> -> (fn as (Any?, Any?) -> Any?)(a(0), a(1))
            is Function3<*, *, *, *> -> (fn as (Any?, Any?, Any?) -> Any?)(a(0), a(1), a(2))
            is Function4<*, *, *, *, *> -> (fn as (Any?, Any?, Any?, Any?) -> Any?)(a(0), a(1), a(2), a(3))
            else -> throw IllegalArgumentException("unsupported function arity: $fn")
        }
    }

    /**
     * The wrapped function itself, for identity comparison with a listener.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T, R> getHolderFun(): ((T) -> R)? {
        return fn as? (T) -> R
    }

    fun isValid(): Boolean {
        return valid
    }

    /**
     * Only flips isValid; fn can still be called through invoke.
     */
    fun off() {
        valid = false
    }
}
