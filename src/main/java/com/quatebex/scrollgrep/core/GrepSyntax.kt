/*
 * Converts a POSIX extended pattern into java.util.regex text in one left-to-right pass, appending
 * each token's translation to a single builder. translate keeps a pending-atom offset into that
 * builder, so a following quantifier, even a stacked one, wraps exactly the last atom. Bracket
 * expressions are handed to bracket, which writes into the same builder and returns the next input
 * index. Backreferences are checked against groups already closed, and escaped letters or digits
 * with no meaning produce deduplicated warnings rather than errors. stripOuterDotStar works
 * separately on the untranslated pattern, using insideBracket to guard the trailing side.
 */
package com.quatebex.scrollgrep.core

import java.math.BigInteger

/**
 * Translates POSIX extended regular expressions (as `grep -E` accepts them)
 * into `java.util.regex` syntax.
 */
object GrepSyntax {

    /**
     * Raised by translate and bracket for malformed input; parsing stops at the first one, so no
     * partial Translation is ever returned.
     */
    class SyntaxError(message: String) : Exception(message)

    /**
     * The translated regex plus the warnings gathered while translating, with duplicates already
     * removed.
     */
    class Translation(val regex: String, val warnings: List<String>)

    /** `grep` "word constituent" char — letters, digits, underscore. */
    const val WORD = """[\p{L}\p{N}_]"""
    private const val NOT_WORD = """[^\p{L}\p{N}_]"""
    /**
     * Used for \t: matches a real tab or a run of one to eight spaces, so tab-expanded text also
     * matches.
     */
    const val TAB = """(?:\t| {1,8})"""

    /**
     * Bodies spliced into an enclosing [...] for [:name:]; most are ranges or property escapes,
     * while print and graph are whole nested classes, which java.util.regex treats as a union with
     * the other members.
     */
    private val classes = mapOf(
        "alpha" to """\p{IsAlphabetic}""",
        "digit" to "0-9",
        "alnum" to """\p{IsAlphabetic}0-9""",
        "upper" to """\p{IsUppercase}""",
        "lower" to """\p{IsLowercase}""",
        "space" to " \\t\\n\\x0B\\f\\r\\p{Zs}",
        "blank" to " \\t\\p{Zs}",
        "punct" to """\p{P}\p{S}""",
        "print" to """[^\p{Cc}\p{Cn}]""",
        "graph" to """[^\p{Cc}\p{Cn}\p{Z}\s]""",
        "cntrl" to """\p{Cc}""",
        "xdigit" to "0-9A-Fa-f",
    )

    /**
     * Returns the Java regex text with distinct warnings, or throws SyntaxError for a trailing
     * backslash, a backreference to a group not yet closed, a bad interval or bracket, or an
     * unclosed group.
     */
    fun translate(ere: String): Translation {
        val s = ere
        val out = StringBuilder()
        val warnings = ArrayList<String>()
        var i = 0
        val n = s.length

        // "Pending atom" = the start (in out) of the atom that an immediately
        // following quantifier would apply to, or unset when the previous
        // token can't take a quantifier (^, \b, '(', etc.)
        var pendingStart = -1
        var justQuantified = false // the pending atom already carries a quantifier

        // Parenthesis bookkeeping: out.length at each '(' open, and which
        // group numbers have fully closed (for backreference validation).
        val groupOpenAt = ArrayList<Int>()
        // Counts every '(' opened so far, numbering groups in opening order, as java.util.regex
        // does.
        var groupCount = 0
        // \N is legal only for these groups, so '(a\1)' is rejected because group 1 is still open.
        val closedGroups = HashSet<Int>()
        val groupNumberAt = ArrayList<Int>() // group number allocated at each open '('

        fun clearPending() {
            pendingStart = -1
            justQuantified = false
        }

        // Records where the newest atom begins in out; a quantifier that follows wraps from there.
        fun setAtom(start: Int) {
            pendingStart = start
            justQuantified = false
        }

        fun quantify(q: String) {
            // A quantifier with nothing to apply to is dropped.
            if (pendingStart < 0) return
            // A second quantifier applies to the already quantified atom:
            // "o**" -> "(?:o*)*".
            if (justQuantified) {
                // Example: out is 'o*' with pendingStart 0; a second '*' gives '(?:o*)*', and
                // since pendingStart stays 0, a third wraps it all again.
                out.insert(pendingStart, "(?:")
                out.append(')')
            }
            out.append(q)
            justQuantified = true
        }

        while (i < n) {
            val c = s[i]
            when {
                c == '\\' -> {
                    if (i + 1 >= n) throw SyntaxError("Trailing backslash")
                    val e = s[i + 1]
                    // Recorded before appending so setAtom can point a following quantifier at
                    // this escape's output.
                    val startLen = out.length
                    when (e) {
                        'w' -> { out.append(WORD); setAtom(startLen) }
                        'W' -> { out.append(NOT_WORD); setAtom(startLen) }
                        // \s also covers Unicode space separators.
                        's' -> { out.append("[\\s\\p{Zs}]"); setAtom(startLen) }
                        'S' -> { out.append("[^\\s\\p{Zs}]"); setAtom(startLen) }
                        't' -> { out.append(TAB); setAtom(startLen) }
                        '`' -> { out.append("^"); clearPending() }
                        '\'' -> { out.append("$"); clearPending() }
                        '<' -> { out.append("(?<!$WORD)(?=$WORD)"); clearPending() }
                        '>' -> { out.append("(?<=$WORD)(?!$WORD)"); clearPending() }
                        'b' -> { out.append("(?:(?<=$WORD)(?!$WORD)|(?<!$WORD)(?=$WORD))"); clearPending() }
                        'B' -> { out.append("(?:(?<=$WORD)(?=$WORD)|(?<!$WORD)(?!$WORD))"); clearPending() }
                        in '1'..'9' -> {
                            // Only '1'..'9' reach here, so g is a single-digit group number; in
                            // '\10' the '0' becomes a separate literal, so the reference is wrapped
                            // to keep Java from reading "\10" as group 10.
                            val g = e - '0'
                            if (g !in closedGroups) throw SyntaxError("Invalid back reference")
                            out.append("(?:\\").append(e).append(')')
                            setAtom(startLen)
                        }
                        else -> {
                            // "\q" etc. is a literal char.
                            if (e.isLetterOrDigit()) {
                                // Unknown letter or digit escapes still become the plain char but
                                // add a warning; punctuation escapes are silent.
                                warnings.add(strayWarning(e))
                            }
                            appendLiteral(out, e)
                            setAtom(startLen)
                        }
                    }
                    i += 2
                }
                c == '[' -> {
                    val start = out.length
                    // bracket appends the whole [...] to out and returns the index just past its
                    // closing ']'.
                    i = bracket(s, i, out)
                    setAtom(start)
                }
                c == '.' -> { setAtom(out.length); out.append('.'); i++ }
                c == '^' -> { out.append('^'); clearPending(); i++ }
                c == '$' -> { out.append('$'); clearPending(); i++ }
                c == '*' || c == '+' || c == '?' -> {
                    // Only '*' at the very start of the output is literal, so '*a' gives '\*a'; a
                    // leading '+' or '?', or '*' after '^' or '(', goes to quantify, which drops
                    // it.
                    if (pendingStart < 0 && out.isEmpty() && c == '*') {
                        // a leading '*' is literal
                        setAtom(out.length)
                        out.append("\\*")
                        i++
                    } else {
                        quantify(s[i].toString())
                        i++
                    }
                }
                c == '{' -> {
                    // The body up to the next '}' must be digits, an optional comma and digits;
                    // '{}' is literal, while '{,}' is accepted as '{0,}'.
                    val close = s.indexOf('}', i + 1)
                    val body: String? = if (close > 0) s.substring(i + 1, close) else null
                    val m = body?.let { Regex("(\\d*)(,(\\d*))?").matchEntire(it) }
                    if (m != null && (m.groupValues[1].isNotEmpty() || m.groupValues[2].isNotEmpty())) {
                        // BigInteger keeps huge counts from overflowing before the limit check; an
                        // empty lower bound means 0, so '{,3}' becomes '{0,3}'.
                        val lo = BigInteger(m.groupValues[1].ifEmpty { "0" })
                        val comma = m.groupValues[2].isNotEmpty()
                        val hi = m.groupValues[3].takeIf { it.isNotEmpty() }?.let { BigInteger(it) }
                        if (hi != null && hi < lo) throw SyntaxError("Invalid content of \\{\\}")
                        // Largest repetition count accepted.
                        val lim = BigInteger.valueOf(32767)
                        if (lo > lim || (hi != null && hi > lim)) {
                            throw SyntaxError("Regular expression too big")
                        }
                        // Rebuilt from the parsed numbers, so leading zeros vanish: '{007}' gives
                        // '{7}', '{2,}' gives '{2,}', '{2,5}' gives '{2,5}'.
                        val q = if (!comma) "{${lo}}" else if (hi == null) "{${lo},}" else "{${lo},${hi}}"
                        quantify(q)
                        i = close + 1
                    } else {
                        // Not a valid interval: a literal '{'.
                        setAtom(out.length)
                        out.append("\\{")
                        i++
                    }
                }
                c == '(' -> {
                    groupOpenAt.add(out.length)
                    groupCount++
                    groupNumberAt.add(groupCount)
                    out.append('(')
                    clearPending()
                    i++
                }
                c == ')' -> {
                    if (groupOpenAt.isEmpty()) {
                        // an unmatched ')' is literal
                        setAtom(out.length)
                        out.append("\\)")
                    } else {
                        // Groups close innermost first; the saved open offset becomes the pending
                        // atom, so in '(ab)*' the '*' repeats the whole group.
                        val start = groupOpenAt.removeAt(groupOpenAt.size - 1)
                        closedGroups.add(groupNumberAt.removeAt(groupNumberAt.size - 1))
                        out.append(')')
                        setAtom(start)
                    }
                    i++
                }
                // Alternation leaves nothing to quantify, so in 'a|*b' the '*' is dropped.
                c == '|' -> { out.append('|'); clearPending(); i++ }
                else -> {
                    // Reads a full code point so a surrogate pair stays one atom and a following
                    // quantifier repeats the whole character.
                    val cp = s.codePointAt(i)
                    setAtom(out.length)
                    appendLiteral(out, cp)
                    i += Character.charCount(cp)
                }
            }
        }

        // Unclosed groups are an error, while an unmatched ')' was already taken as a literal.
        if (groupOpenAt.isNotEmpty()) throw SyntaxError("Unmatched ( or \\(")
        return Translation(out.toString(), warnings.distinct())
    }

    private fun strayWarning(e: Char): String {
        val why = when (e) {
            'n', 'r' -> " Lines have no line breaks."
            'd' -> " Use [0-9] for a digit."
            'D' -> " Use [^0-9] for a non-digit."
            else -> ""
        }
        // The escaped char stands for itself; \n, \r, \d and \D get an extra hint.
        return "In grep -E, \\$e means “$e”, and so here.$why"
    }

    private fun appendLiteral(sb: StringBuilder, cp: Int) {
        // Escapes ASCII punctuation and control chars, except space, so they lose any regex
        // meaning; letters, digits and all non-ASCII code points pass unchanged.
        if (cp < 128 && !cp.toChar().isLetterOrDigit() && cp != ' '.code) sb.append('\\')
        sb.appendCodePoint(cp)
    }

    private fun appendLiteral(sb: StringBuilder, c: Char) {
        appendLiteral(sb, c.code)
    }

    /** Translate a full bracket expression starting at [start] ('['). Returns index after ']'. */
    private fun bracket(s: String, start: Int, out: StringBuilder): Int {
        val unmatched = "Unmatched [, [^, [:, [., or [="
        var i = start + 1
        val sb = StringBuilder("[")
        if (i < s.length && s[i] == '^') {
            sb.append('^'); i++
        }
        // "[:space:]" without the outer brackets is a common mistake.
        val m = Regex("""^\[:([a-z]+):]""").find(s.substring(start))
        if (m != null && classes.containsKey(m.groupValues[1])) {
            throw SyntaxError("character class syntax is [[:space:]], not [:space:]")
        }

        // One bracket element at i: a [:class:], [.coll.], [=equiv=], or a char.
        // Returns (code point or -1 for a class, its regex text, index after it).
        fun element(): Triple<Int, String, Int> {
            if (i >= s.length) throw SyntaxError(unmatched)
            val c = s[i]
            if (c == '[' && i + 1 < s.length && s[i + 1] in ":=.") {
                val kind = s[i + 1]
                // Finds the closing ':]', '=]' or '.]'; for '[[:digit:]]' the name is 'digit' and
                // the next index is just past ':]'.
                val end = s.indexOf(kind + "]", i + 2)
                if (end < 0) throw SyntaxError(unmatched)
                val name = s.substring(i + 2, end)
                return if (kind == ':') {
                    val cls = classes[name] ?: throw SyntaxError("Invalid character class name")
                    Triple(-1, cls, end + 2)
                } else {
                    // [.x.] and [=x=] must name exactly one code point and act as that literal
                    // char, so they may also serve as range ends.
                    if (name.codePointCount(0, name.length) != 1) throw SyntaxError("Invalid collation character")
                    val cp = name.codePointAt(0)
                    Triple(cp, literalInClass(cp), end + 2)
                }
            }
            val cp = s.codePointAt(i)
            return Triple(cp, literalInClass(cp), i + Character.charCount(cp))
        }

        var first = true
        while (true) {
            if (i >= s.length) throw SyntaxError(unmatched)
            // A ']' right after '[' or '[^' is a literal member, so '[]a]' matches ']' or 'a'.
            if (s[i] == ']' && !first) {
                i++
                sb.append(']')
                break
            }
            first = false
            val elem = element()
            i = elem.third
            // Is this element the start of a range?
            if (elem.first >= 0 && i + 1 < s.length && s[i] == '-' && s[i + 1] != ']') {
                i++ // consume '-'
                val end = element()
                if (end.first < 0) throw SyntaxError("Invalid range end") // range end can't be a class
                // Ranges compare code points, so 'z-a' is rejected while 'a-z' passes.
                if (end.first < elem.first) throw SyntaxError("Invalid range end")
                sb.append(elem.second).append('-').append(end.second)
                i = end.third
            } else {
                sb.append(elem.second)
            }
        }
        // Only a fully parsed bracket reaches out; an error above leaves out unchanged.
        out.append(sb)
        return i
    }

    private fun literalInClass(cp: Int): String {
        val sb = StringBuilder()
        // Same escaping as appendLiteral; inside Java classes it keeps '-', '^', '[', ']', '&' and
        // '\' from acting as syntax.
        if (cp < 128 && !cp.toChar().isLetterOrDigit() && cp != ' '.code) sb.append('\\')
        sb.appendCodePoint(cp)
        return sb.toString()
    }

    /**
     * Removes leading and trailing `.*` runs, which don't change whether a
     * line matches. Stops where the run is quantified, escaped, inside a
     * bracket expression, or would leave an empty branch or group.
     */
    fun stripOuterDotStar(ere: String): String {
        var s = ere
        while (true) {
            // Each pass removes one leading run such as '^.*.*' that isn't followed by a
            // quantifier, dropping the '^' with it, since a leading .* already allows any prefix.
            val open = Regex("""^\^?(?:\.\*)+(?![*+?{])""").find(s) ?: break
            val rest = s.substring(open.range.last + 1)
            if (rest.isEmpty() || rest == "$") break // bare '.*' / anchor: can't strip below empty
            s = rest
        }
        while (true) {
            val body = s.removeSuffix("$")
            // Works on the body before a final '$', which is dropped along with the run: 'foo.*$'
            // becomes 'foo'.
            if (!body.endsWith(".*") && !body.endsWith(".*?")) return s
            val dotLen = if (body.endsWith(".*?")) 3 else 2
            val at = body.length - dotLen
            // '\.' is a literal dot — count the backslashes before it
            var bs = 0
            var k = at - 1
            while (k >= 0 && body[k] == '\\') {
                bs++
                k--
            }
            // An odd count means the dot itself is escaped, as in 'a\.*', so this is a repeated
            // literal dot and stays.
            if (bs % 2 == 1) return s
            val rest = body.substring(0, at)
            // Stops where removal would leave an empty pattern, a bare '^', an empty last branch
            // or group, or cut inside a bracket such as '[a.*'.
            if (rest.isEmpty() || rest == "^" || rest.endsWith("|") || rest.endsWith("(") || insideBracket(rest)) {
                break
            }
            s = rest
        }
        return s
    }

    /** Whether [prefix] ends inside an open '[...]' bracket expression. */
    private fun insideBracket(prefix: String): Boolean {
        // Scans left to right, skipping escaped pairs outside brackets, and tracks whether the
        // latest '[' is still open.
        var i = 0
        var inside = false
        while (i < prefix.length) {
            val c = prefix[i]
            if (!inside) {
                if (c == '\\') {
                    i += 2
                    continue
                }
                if (c == '[') {
                    inside = true
                    i++
                    if (i < prefix.length && prefix[i] == '^') i++ // negation
                    if (i < prefix.length && prefix[i] == ']') i++ // first-position ']' is literal
                    continue
                }
            } else {
                if (c == '[' && i + 1 < prefix.length && prefix[i + 1] in ":=.") {
                    // [:name:] [=x=] [.x.] are opaque up to their closing pair
                    val end = prefix.indexOf(prefix[i + 1] + "]", i + 2)
                    // An unterminated [:, [= or [. counts as still inside a bracket.
                    if (end < 0) return true
                    i = end + 2
                    continue
                }
                // Inside a bracket a backslash is not an escape, so '[\]' ends at its ']'.
                if (c == ']') inside = false
            }
            i++
        }
        return inside
    }
}
