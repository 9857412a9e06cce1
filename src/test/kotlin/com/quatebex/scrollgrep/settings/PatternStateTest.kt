/*
 * Checks that PatternState keeps only XML-legal characters in text and holds a %-escaped copy in
 * encodedText when anything was dropped. toSpec rebuilds the original spec from these, clamps
 * colorIndex to 0..7 and keeps malformed escapes as they are.
 */
package com.quatebex.scrollgrep.settings

import com.quatebex.scrollgrep.core.PatternMode
import com.quatebex.scrollgrep.core.PatternSpec
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class PatternStateTest {
    @Test
    fun `XML-illegal characters round trip through the escaped copy`() {
        val spec = PatternSpec("a\u0001%b\uFFFE\t%0041", matchCase = true, wholeWord = true, regex = true,
            mode = PatternMode.EXCLUDE, colorIndex = 3, watch = true)
        val state = PatternState(spec)
        assertEquals("a%b\t%0041", state.text)
        assertEquals("a%0001%0025b%fffe\t%00250041", state.encodedText)
        assertEquals(spec, state.toSpec())
        val legal = PatternState(PatternSpec("100% tab\there"))
        assertNull(legal.encodedText)
        assertEquals("100% tab\there", legal.toSpec().text)
        assertEquals(PatternSpec("\u0000"), PatternState(PatternSpec("\u0000")).toSpec())
    }

    @Test
    fun `loaded state - clamped colour, escapes decoded, malformed escapes kept`() {
        val s = PatternState().apply { text = "x"; colorIndex = 9 }
        assertEquals(PatternSpec("x", colorIndex = 7), s.toSpec())
        s.colorIndex = -1
        assertEquals(0, s.toSpec().colorIndex)
        s.encodedText = "%0041%zz%12%004G"
        assertEquals("A%zz%12%004G", s.toSpec().text)
    }
}
