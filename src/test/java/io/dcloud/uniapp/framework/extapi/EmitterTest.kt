/*
 * Checks Emitter's on, once and off. Listeners run in registration order, and a once listener
 * fires only at the first emit. off with a listener removes just that one, while off with only the
 * name removes all. A listener may also remove itself in the middle of an emit.
 */
package io.dcloud.uniapp.framework.extapi

import org.junit.Assert.assertEquals
import org.junit.Test

class EmitterTest {
    @Test
    fun onOnceOffEmit() {
        val emitter = Emitter()
        val log = ArrayList<String>()
        val one = fun(x: Any?) { log.add("one $x") }
        // listeners get the emitted arguments the JS way: extras dropped, missing ones null
        val none = fun() { log.add("none") }
        val two = fun(x: Any?, y: Any?) { log.add("two $x $y") }
        emitter.on("e", one)
        emitter.once("e", none)
        emitter.on("e", two)
        emitter.emit("e", 1)
        emitter.emit("e", 2)
        // The once listener ran between one and two at the first emit, and never again.
        assertEquals(listOf("one 1", "none", "two 1 null", "one 2", "two 2 null"), log)

        log.clear()
        emitter.off("e", one)
        emitter.emit("e", 3)
        emitter.off("e")
        emitter.emit("e", 4)
        assertEquals(listOf("two 3 null"), log)
    }

    @Test
    fun listenerMayRemoveItselfDuringEmit() {
        val emitter = Emitter()
        var calls = 0
        lateinit var self: () -> Unit
        self = { calls++; emitter.off("e", self) }
        emitter.on("e", self)
        emitter.emit("e")
        emitter.emit("e")
        assertEquals(1, calls)
    }
}
