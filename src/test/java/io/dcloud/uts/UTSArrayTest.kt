package io.dcloud.uts

import org.junit.Assert.assertEquals
import org.junit.Test

class UTSArrayTest {
    /** Why Emitter checks indexOf against -1 before splicing: a negative start counts from the end. */
    @Test
    fun spliceCountsNegativeStartFromTheEnd() {
        val a = utsArrayOf("a", "b", "c", "d")
        // A start of -1 is the last element, "d". A start without a count removes everything from
        // that index on.
        assertEquals(listOf("d"), a.splice(-1, 1))
        assertEquals(listOf("b", "c"), a.splice(1))
        assertEquals(listOf("a"), a)
    }
}
