/*
 * Checks that UTSRegExp's exec and test behave like JavaScript's RegExp. Flags are reported in a
 * fixed order, and match data holds the whole match, then its groups and their index. Global and
 * sticky patterns advance lastIndex after a match and reset it to 0 when a match fails.
 */
package io.dcloud.uts

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UTSRegExpTest {
    @Test
    fun execGivesMatchGroupsIndexAndFlags() {
        val reg = UTSRegExp("(\\d+)-(\\d+)", "ig")
        assertTrue(reg.global && reg.ignoreCase)
        // Flags passed as "ig" are reported as "gi".
        assertEquals("gi", reg.flags)
        val m = reg.exec("tel 12-345")!!
        assertEquals(listOf("12-345", "12", "345"), m.getData())
        // The match starts after "tel ", at index 4.
        assertEquals(4, m.index)
        assertEquals("Array [\"12-345\",\"12\",\"345\"]", m.toString())
        assertTrue(UTSRegExp("ABC", "i").test("xabcx"))
        assertFalse(UTSRegExp("ABC").test("xabcx"))
    }

    @Test
    fun globalExecAndTestAdvanceLastIndex() {
        val reg = UTSRegExp("\\d\\d", "g")
        assertEquals("12", reg.exec("12 34")!![0])
        // lastIndex is the end of the match: "12" spans 0..2.
        assertEquals(2, reg.lastIndex)
        assertEquals("34", reg.exec("12 34")!![0])
        assertEquals(5, reg.lastIndex)
        // The third search starts at 5, finds nothing, and resets lastIndex to 0.
        assertNull(reg.exec("12 34"))
        assertEquals(0, reg.lastIndex)
        // test also advances lastIndex: "12" is found at 3, so lastIndex becomes 5.
        assertTrue(reg.test("ab 12"))
        assertEquals(5, reg.lastIndex)
        assertFalse(reg.test("ab 12"))
        assertEquals(0, reg.lastIndex)
        // a one-character match: the next search starts after it, not at it again
        val a = UTSRegExp("a", "g")
        assertEquals(0, a.exec("aa")!!.index)
        assertEquals(1, a.exec("aa")!!.index)
        assertNull(a.exec("aa"))
        // Starting from 1 matches the second "a", leaving lastIndex at 2.
        a.lastIndex = 1
        assertTrue(a.test("aa"))
        assertEquals(2, a.lastIndex)
        // sticky: exec matches only at lastIndex
        val y = UTSRegExp("a", "y")
        y.lastIndex = 1
        assertEquals(1, y.exec("ba")!!.index)
        assertEquals(2, y.lastIndex)
        // At lastIndex 2 nothing matches, so lastIndex resets to 0.
        assertNull(y.exec("ba"))
        assertEquals(0, y.lastIndex)
    }
}
