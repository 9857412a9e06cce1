/*
 * Pins down how GrepSyntax.translate rewrites a grep -E pattern as regex source for Kotlin's
 * Regex. It does so in three ways: the exact output text, whether the compiled result finds a
 * match in a sample line, and the message of the SyntaxError it throws. Warnings are read from the
 * translate result itself, and the last test checks stripOuterDotStar on its own.
 */
package com.quatebex.scrollgrep.core

import com.quatebex.scrollgrep.core.GrepSyntax.SyntaxError
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class GrepSyntaxTest {
    private fun tr(ere: String) = GrepSyntax.translate(ere).regex
    /**
     * The translation is compiled with default options and searched anywhere in the line, so any
     * assertion using this also fails if the output does not compile.
     */
    private fun finds(ere: String, line: String) = Regex(tr(ere)).containsMatchIn(line)
    private fun err(ere: String) = assertThrows<SyntaxError> { GrepSyntax.translate(ere) }.message

    @Test
    fun `bracket expressions and named classes`() {
        assertEquals("[0-9]x", tr("[[:digit:]]x"))
        // A ] right after [ or [^ is a member of the set, not its end, and it comes out escaped.
        assertEquals("[\\]a]", tr("[]a]"))
        assertEquals("[^\\]a]", tr("[^]a]"))
        assertEquals("[a\\-]", tr("[a-]"))
        assertEquals("[\\\\]", tr("[\\]"))
        assertEquals("[a-c]", tr("[[.a.]-c]"))
        // É must count as upper case, the tab as space, and - as neither letter nor digit.
        assertTrue(finds("^[[:upper:]][[:space:]]+[^[:alnum:]]$", "É \t-"))
        assertFalse(finds("[[:xdigit:]]", "ghz"))
        assertEquals("character class syntax is [[:space:]], not [:space:]", err("[:space:]"))
        assertEquals("Invalid character class name", err("[[:nope:]]"))
        assertEquals("Invalid range end", err("[z-a]"))
        assertEquals("Invalid range end", err("[a-[:digit:]]"))
        assertEquals("Invalid collation character", err("[[.ab.]]"))
        assertEquals("Unmatched [, [^, [:, [., or [=", err("[abc"))
        assertEquals("Unmatched [, [^, [:, [., or [=", err("[[:alpha"))
    }

    @Test
    fun `intervals and their limits`() {
        assertEquals("a{2,5}", tr("a{2,5}"))
        assertEquals("a{0,3}", tr("a{,3}"))
        assertEquals("a{0,}", tr("a{,}"))
        assertEquals("a{7}", tr("a{007}"))
        // A brace that does not open a well-formed interval stays literal text, with both braces
        // escaped.
        assertEquals("a\\{\\}", tr("a{}"))
        assertEquals("a\\{1", tr("a{1"))
        assertEquals("a\\{x\\}", tr("a{x}"))
        assertEquals("a{32767}", tr("a{32767}"))
        assertEquals("Invalid content of \\{\\}", err("a{3,2}"))
        // 32767 is the largest count accepted. 32768, and a count too large for a 64-bit integer,
        // give the same error instead of wrapping.
        assertEquals("Regular expression too big", err("a{32768}"))
        assertEquals("Regular expression too big", err("a{1,99999999999999999999}"))
    }

    @Test
    fun `backreferences need a closed group`() {
        // The reference is wrapped in a non-capturing group, so a digit or quantifier after it
        // cannot join the group number; this is how \10 below stays group 1 and then 0.
        assertEquals("(a)(?:\\1)", tr("(a)\\1"))
        // With ten groups, "\10" is still group 1 followed by a literal 0, as grep -E reads it.
        assertTrue(finds("(a)(b)(c)(d)(e)(f)(g)(h)(i)(j)\\10", "abcdefghija0"))
        assertTrue(finds("^(ab)\\1*$", "ababab"))
        assertEquals("((a)b)(?:\\2)", tr("((a)b)\\2"))
        // A reference with no group before it, to a group still open, or past the last closed
        // group is an error.
        assertEquals("Invalid back reference", err("\\1"))
        assertEquals("Invalid back reference", err("(a\\1)"))
        assertEquals("Invalid back reference", err("(a)\\2"))
    }

    @Test
    fun `word anchors, tab, string anchors and escapes`() {
        assertTrue(finds("\\<cat\\>", "a cat."))
        assertFalse(finds("\\<cat\\>", "concat cats"))
        assertTrue(finds("\\bé\\b", "café é"))
        assertTrue(finds("a\\Bb", "ab"))
        assertFalse(finds("a\\Bb", "a b"))
        assertTrue(finds("\\w\\W\\s\\S", "x-\u00a0y"))
        assertEquals("a" + GrepSyntax.TAB + "b", tr("a\\tb"))
        // The TAB translation matches a real tab and also a run of spaces, but not an empty gap
        // between a and b.
        assertTrue(finds("a\\tb", "a\tb") && finds("a\\tb", "a   b") && !finds("a\\tb", "ab"))
        assertEquals("^x$", tr("\\`x\\'"))
        assertEquals("a\\.b\\$", tr("a\\.b\\$"))
        assertEquals("Trailing backslash", err("ab\\"))
    }

    @Test
    fun `quantifiers - leading star, dropped ones and stacking`() {
        // A * with nothing to repeat is literal at the very start but dropped after ^ or |, while
        // a leading + is dropped.
        assertEquals("\\*a", tr("*a"))
        assertEquals("^a", tr("^*a"))
        assertEquals("a|b", tr("a|*b"))
        assertEquals("b", tr("+b"))
        assertEquals("(?:o*)*", tr("o**"))
        assertEquals("(?:(?:o*)*)*", tr("o***"))
        // Left as a+?, Java would read a lazy +; the group keeps grep's meaning, an optional a+.
        assertEquals("(?:a+)?", tr("a+?"))
        assertEquals("x(ab)*", tr("x(ab)*"))
        assertEquals("\\\\*", tr("\\\\*"))
        assertEquals("\uD83D\uDE00+", tr("\uD83D\uDE00+"))
        assertTrue(finds("^\uD83D\uDE00+$", "\uD83D\uDE00\uD83D\uDE00"))
    }

    @Test
    fun `groups - unclosed is an error, unmatched close is literal`() {
        assertEquals("Unmatched ( or \\(", err("(a|b"))
        assertEquals("a\\)", tr("a)"))
        assertTrue(finds("^(a|b)c\\)$", "bc)"))
    }

    @Test
    fun `stray escapes warn once each, punctuation escapes stay silent`() {
        val t = GrepSyntax.translate("\\d\\d\\q\\n\\.\\/")
        // Stray escapes lose their backslash, while \. and \/ keep it. The second \d adds no
        // second warning, and warnings come in order of first use.
        assertEquals("dd" + "q" + "n\\.\\/", t.regex)
        assertEquals(
            listOf(
                "In grep -E, \\d means “d”, and so here. Use [0-9] for a digit.",
                "In grep -E, \\q means “q”, and so here.",
                "In grep -E, \\n means “n”, and so here. Lines have no line breaks.",
            ),
            t.warnings,
        )
        assertEquals(listOf("In grep -E, \\D means “D”, and so here. Use [^0-9] for a non-digit."), GrepSyntax.translate("\\D").warnings)
        assertTrue(GrepSyntax.translate("a\\+\\{").warnings.isEmpty())
    }

    @Test
    fun `stripOuterDotStar removes free outer runs and stops where it must`() {
        val s = GrepSyntax::stripOuterDotStar
        assertEquals("foo", s(".*foo.*"))
        assertEquals("foo", s("^.*.*foo"))
        assertEquals("foo", s("foo.*$"))
        assertEquals("foo", s("foo.*?"))
        assertEquals("a|b", s(".*a|b"))
        assertEquals("foo\\\\", s("foo\\\\.*"))
        // stops
        assertEquals(".*", s(".*"))
        assertEquals(".*$", s(".*$"))
        assertEquals("^.*", s("^.*"))
        assertEquals(".**foo", s(".**foo"))
        assertEquals("a\\.*", s("a\\.*"))
        assertEquals("a|.*", s("a|.*"))
        assertEquals("x(.*", s("x(.*"))
        assertEquals("[a.*", s("[a.*"))
        assertEquals("[[:alpha:].*", s("[[:alpha:].*"))
        assertEquals("[]a.*", s("[]a.*"))
        // Inside brackets a backslash does not escape ], and a ] right after [^ is a member. Here
        // each bracket closes before the trailing .*, so that run is removed.
        assertEquals("[\\]", s("[\\].*"))
        assertEquals("[^]]", s("[^]].*"))
    }
}
