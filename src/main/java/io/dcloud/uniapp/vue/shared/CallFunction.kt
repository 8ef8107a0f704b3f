package io.dcloud.uniapp.vue.shared

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UniCallbackWrapper

/**
 * Calls fn the JS way: args[i] for each of its parameters, null for a missing one, extras dropped.
 */
fun callFunction(fn: Function<*>, args: UTSArray<*>): Any? {
    // The wrapper fits the arguments to fn; an arity above four throws IllegalArgumentException.
    return UniCallbackWrapper(fn).invoke(*args.toTypedArray())
}
