/*
 * Tests how CompiledFilter.compile turns PatternSpecs into a filter: literal quoting, whole-word
 * and case rules, NFC normalization, exclusion over includes, and the errors and warnings it
 * reports. compile returns either FilterCompileResult.Ok holding the filter, or Invalid with the
 * index and message of the first bad pattern. The helpers cast to Ok, so a test that calls them
 * fails with a cast error if compile returns Invalid. evaluate gives null for a line that is not
 * shown, and otherwise that line's Highlight spans.
 */
package com.quatebex.scrollgrep.core

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CompiledFilterTest {
    private fun compile(vararg specs: PatternSpec) = CompiledFilter.compile(specs.toList())
    private fun filter(vararg specs: PatternSpec) = (compile(*specs) as FilterCompileResult.Ok).filter
    private fun spans(f: CompiledFilter, line: String) = f.evaluate(line)?.map { line.substring(it.start, it.end) }

    @Test
    fun `literal mode quotes metacharacters and lets a tab match a tab or spaces`() {
        val f = filter(PatternSpec("a.b\tc"))
        // The dot is quoted, and the tab matches a tab or any run of spaces: one, three and eight
        // spaces all match, but no gap at all does not.
        assertTrue(f.matches("xa.b\tc") && f.matches("a.b   c") && f.matches("a.b        c"))
        assertFalse(f.matches("axb\tc") || f.matches("a.bc"))
        // The span covers the dotted text and its two spaces, but not the brackets.
        assertEquals(listOf("a.b  c"), spans(f, "[a.b  c]"))
        val edges = filter(PatternSpec("\tx\t"))
        // Tabs at both ends also demand whitespace there, so " x " matches and a bare x does not.
        assertTrue(edges.matches(" x ") && !edges.matches("x"))
    }

    @Test
    fun `whole word and case`() {
        val w = filter(PatternSpec("cat", wholeWord = true))
        assertTrue(w.matches("the cat.") && w.matches("cat"))
        // cat_1 fails, so an underscore counts as a word char next to cat, just as the letters in
        // concat and cats do.
        assertFalse(w.matches("concat") || w.matches("cats") || w.matches("cat_1"))
        val rw = filter(PatternSpec("c.t", regex = true, wholeWord = true))
        // The cat inside scat is not a whole word, so the regex matches only cot.
        assertEquals(listOf("cot"), spans(rw, "scat cot"))
        val ci = filter(PatternSpec("école"))
        // Without matchCase, the accented É folds to é too.
        assertTrue(ci.matches("ÉCOLE"))
        val cs = filter(PatternSpec("école", matchCase = true))
        assertFalse(cs.matches("ÉCOLE"))
        assertTrue(cs.matches("école"))
    }

    @Test
    fun `decomposed pattern text is normalized to NFC`() {
        val f = filter(PatternSpec("cafe\u0301"))
        // The decomposed pattern is composed before matching, so it finds the precomposed word in
        // the line.
        assertEquals(listOf("café"), spans(f, "un café"))
        val r = filter(PatternSpec("^cafe\u0301$", regex = true))
        assertTrue(r.matches("café"))
    }

    @Test
    fun `substring regex strips outer dot-star, whole word keeps it`() {
        // Without whole word, the outer .* is dropped and the span is just foo. With whole word,
        // the pattern is kept as written and the span covers the whole line.
        assertEquals(listOf("foo"), spans(filter(PatternSpec(".*foo.*", regex = true)), "a foo b"))
        assertEquals(listOf("a foo b"), spans(filter(PatternSpec(".*foo.*", regex = true, wholeWord = true)), "a foo b"))
    }

    @Test
    fun `exclusion wins, includes are ORed and highlight in their colours`() {
        val f = filter(
            PatternSpec("err", colorIndex = 2),
            PatternSpec("o+", regex = true, colorIndex = 5),
            PatternSpec("ignored", mode = PatternMode.EXCLUDE),
        )
        // One exclude hit removes the line even when includes match it.
        assertNull(f.evaluate("error ignored"))
        assertNull(f.evaluate("warn: disk"))
        assertEquals(
            listOf(Highlight(0, 3, 2), Highlight(6, 9, 2), Highlight(3, 4, 5), Highlight(11, 13, 5)),
            f.evaluate("error err foo"),
        )
        assertEquals(listOf(Highlight(1, 3, 5)), f.evaluate("zoo"))
        // Zero-length matches keep the line but add no spans.
        val z = filter(PatternSpec("x*", regex = true), PatternSpec("b", colorIndex = 1))
        // x* matches empty text in "ac", so the line is kept but gets no span.
        assertEquals(emptyList<Highlight>(), z.evaluate("ac"))
        assertEquals(listOf(Highlight(1, 2, 1)), z.evaluate("abc"))
        // Only excludes: every other line is shown without spans.
        val ex = filter(PatternSpec("debug", mode = PatternMode.EXCLUDE))
        assertEquals(emptyList<Highlight>(), ex.evaluate("info"))
        assertNull(ex.evaluate("DEBUG x"))
        // A blank pattern leaves the filter empty, and the EMPTY filter shows no line at all.
        assertTrue(filter(PatternSpec("")).isEmpty())
        assertNull(CompiledFilter.EMPTY.evaluate("x"))
        assertFalse(CompiledFilter.EMPTY.matches("x"))
    }

    @Test
    fun `first invalid pattern by index, blanks skipped, warnings merged`() {
        val r = compile(
            PatternSpec(""),
            PatternSpec("ok(", regex = false),
            PatternSpec("(a", regex = true),
            PatternSpec("[z-a]", regex = true),
        )
        // The blank pattern at 0 is skipped and "ok(" is literal, so the first bad regex is index
        // 2. The later [z-a] is never reported.
        assertEquals(FilterCompileResult.Invalid(2, "Unmatched ( or \\("), r)
        // A back reference with no group is rejected with index 0.
        assertEquals(FilterCompileResult.Invalid(0, "Invalid back reference"), compile(PatternSpec("\\1", regex = true)))
        val w = filter(PatternSpec("\\q", regex = true), PatternSpec("a\\q", regex = true, mode = PatternMode.EXCLUDE))
        // Both patterns carry \q, one of them an exclude, yet the warning appears once. A literal
        // \q gives no warning.
        assertEquals(listOf("In grep -E, \\q means “q”, and so here."), w.getWarnings())
        assertTrue(filter(PatternSpec("\\q")).getWarnings().isEmpty())
    }

    @Test
    fun `more than MAX_PATTERNS is a usage error`() {
        val max = List(CompiledFilter.MAX_PATTERNS) { PatternSpec("p$it") }
        assertEquals(8, filter(*max.toTypedArray()).includes.size)
        // Exactly MAX_PATTERNS, 8, compile, but one more throws instead of returning Invalid.
        assertThrows<IllegalArgumentException> { CompiledFilter.compile(max + PatternSpec("one more")) }
    }
}
