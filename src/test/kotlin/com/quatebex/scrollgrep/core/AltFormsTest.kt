/*
 * Tests the two alternative forms that FilterEngine.alternativeForms builds for a line, and how
 * matches found in them map back to the held line. One form composes base letters and combining
 * marks into precomposed characters. The other inserts or removes the space a terminal puts before
 * a wide character that would otherwise start in the last column. The spans helper compiles one
 * pattern and evaluates the line together with its alternative forms at the given column count. It
 * returns the matched substrings of the held line, or null when the line is not shown.
 */
package com.quatebex.scrollgrep.core

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** AccentForm and WidePadding, seen through FilterEngine.alternativeForms and a filter's spans. */
class AltFormsTest {
    private fun spans(pattern: String, line: String, columns: Int = 0): List<String>? {
        val f = (CompiledFilter.compile(listOf(PatternSpec(pattern))) as FilterCompileResult.Ok).filter
        return f.evaluate(line, FilterEngine.alternativeForms(line, columns))?.map { line.substring(it.start, it.end) }
    }

    @Test
    fun `composed accent form maps matches back over the marks`() {
        // The line holds 12 chars, and composing the two marks into é and ï gives the 10-char
        // form.
        val line = "cafe\u0301 nai\u0308ve"
        val forms = FilterEngine.alternativeForms(line, 80)
        assertEquals(listOf("café naïve"), forms.map { it.text })
        // heldRange maps composed positions 0 until 4, "café", to held 0 until 5, so the mark
        // after the e is included.
        assertEquals(0 until 5, forms[0].heldRange(0, 4))
        assertEquals(listOf("cafe\u0301", "ai\u0308v"), spans("café", line)!! + spans("aïv", line)!!)
        // A match ending inside a composed run takes the whole run.
        assertEquals(listOf("e\u0301\u0302"), spans("é", "e\u0301\u0302"))
        // The surrogate pair ahead of the composed run maps back as two held chars, so the span
        // starts right after the x.
        assertEquals(listOf("\uD83D\uDE00e\u0301"), spans("\uD83D\uDE00é", "x\uD83D\uDE00e\u0301"))
        // No mark, or a mark with no precomposed form: no alternative.
        assertTrue(FilterEngine.alternativeForms("café", 80).isEmpty())
        assertTrue(FilterEngine.alternativeForms("q\u0301", 80).isEmpty())
        // The alternative only composes marks the line actually carries, so é never matches a bare
        // e.
        assertNull(spans("é", "e"))
        val ex = (CompiledFilter.compile(listOf(PatternSpec("café", mode = PatternMode.EXCLUDE))) as FilterCompileResult.Ok).filter
        // The exclude also matches in the composed form, so the line is dropped even though its
        // held text has no precomposed é.
        assertNull(ex.evaluate(line, FilterEngine.alternativeForms(line, 0)))
    }

    @Test
    fun `restore decomposes only the words that carry a mark`() {
        // Only the word that already carries a combining mark is decomposed: its û is split into u
        // plus a mark, while crème keeps its precomposed è.
        assertEquals("crème bru\u0302le\u0301e", AccentForm.restore("crème brûle\u0301e"))
        // A tab separates words too, so né, which has no mark, stays precomposed.
        assertEquals("né\tcafe\u0301", AccentForm.restore("né\tcafe\u0301"))
        assertEquals("plain", AccentForm.restore("plain"))
    }

    @Test
    fun `wide padding - inserted form maps the padding to its wide char`() {
        // At 4 columns '中' would start in the last column: the terminal shows "abc 中".
        val forms = FilterEngine.alternativeForms("abc中", 4)
        assertEquals(listOf("abc 中"), forms.map { it.text })
        // The pattern's padding space has no held char of its own, so the span maps back to "c中".
        assertEquals(listOf("c中"), spans("c 中", "abc中", 4))
        assertEquals(listOf("中"), spans(" 中", "abc中", 4))
        // At 5 columns, 中 occupies columns 3 and 4 and fits before the edge, so no padding form
        // exists.
        assertNull(spans("c 中", "abc中", 5))
        // With 1 column a wide char can never fit, and abcd has no wide char, so neither line gets
        // a form.
        assertTrue(FilterEngine.alternativeForms("abc中", 1).isEmpty())
        assertTrue(FilterEngine.alternativeForms("abcd", 4).isEmpty())
    }

    @Test
    fun `wide padding - removed form maps over the padding space`() {
        val line = "abc 中d"
        assertEquals(listOf("abc中d"), FilterEngine.alternativeForms(line, 4).map { it.text })
        // The pattern matches the form without the space, and the span widens back over the
        // padding space in the held line.
        assertEquals(listOf("c 中d"), spans("c中d", line, 4))
        assertEquals("abc中d", WidePadding.strip(line, 4))
        // At 8 columns the space sits at column 3, not in the last column, so strip keeps it.
        assertEquals(line, WidePadding.strip(line, 8))
        // A space that is not in the last column is real text.
        assertNull(spans("b中", "ab 中", 4))
        // The space here is followed by d, which is not wide, so it is real text and nothing is
        // stripped.
        assertTrue(FilterEngine.alternativeForms("abc d中", 4).isEmpty())
        val alt = WidePadding.alt("abc 中x 中", 4)!!
        assertEquals("abc中x中", alt.text)
        // With 4 columns, both spaces fill the last column ahead of a 中. Alt index 3, the first 中,
        // maps to held 4, just past the removed space. Alt index 5, the second 中, maps to held 7.
        assertEquals(listOf(0, 4, 7), listOf(alt.toHeld(0), alt.toHeld(3), alt.toHeld(5)))
        assertEquals(listOf("x 中"), spans("x中", "abc 中x 中", 4))
    }

    @Test
    fun `both forms at once, wide form first`() {
        val line = "abc中e\u0301"
        // Each form applies one change only: the first adds the padding but keeps the mark, and
        // the second composes é but adds no space.
        assertEquals(listOf("abc 中e\u0301", "abc中é"), FilterEngine.alternativeForms(line, 4).map { it.text })
        assertEquals(listOf("中e\u0301"), spans("中é", line, 4))
    }

    @Test
    fun `cell widths`() {
        // The listed code points give widths of 1, 0, 0, 2, 2, 2 and 1 in that order. A plain
        // letter counts 1, the combining mark 0, and 中 counts 2.
        assertEquals(listOf(1, 0, 0, 2, 2, 2, 1), listOf('a'.code, 0x301, 0x200B, '中'.code, 0xAC00, 0x1F600, 0x2603).map(WidePadding::width))
    }
}
