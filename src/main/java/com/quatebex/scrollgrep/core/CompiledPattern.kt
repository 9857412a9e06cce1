/*
 * Wraps a compiled java.util.regex Pattern with its spec and compile warnings. It gives either a
 * yes/no match answer or every non-empty match span for highlighting.
 */
package com.quatebex.scrollgrep.core

import java.util.regex.Pattern

/** A PatternSpec with its regex compiled. */
class CompiledPattern(
    val spec: PatternSpec,
    private val pattern: Pattern,
    val warnings: List<String> = emptyList(),
) {
    fun matches(line: CharSequence): Boolean = pattern.matcher(line).find()

    /**
     * All non-zero-length find() spans as end-exclusive character intervals in
     * [line] coordinates, in ascending order; null when there is no match.
     *
     * Zero-length matches are skipped (the search continues one character
     * after them).
     */
    fun find(line: CharSequence): List<IntRange>? {
        val m = pattern.matcher(line)
        if (!m.find()) return null
        var ranges: MutableList<IntRange>? = null
        var searchFrom = 0
        do {
            val s = m.start()
            val e = m.end()
            if (e > s) {
                (ranges ?: ArrayList<IntRange>(2).also { ranges = it }).add(s until e)
                searchFrom = e
            } else {
                // Stepping past an empty match stops it from being found again forever. For
                // example, a* on "b" matches empty at 0 and then at 1, and the method returns an
                // empty list, not null.
                searchFrom = s + 1
            }
        } while (searchFrom <= line.length && m.find(searchFrom))
        return ranges ?: emptyList()
    }
}
