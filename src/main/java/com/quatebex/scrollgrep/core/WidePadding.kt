/*
 * Finds or adds the single spaces that keep a wide character from starting in the last column of a
 * row with the given width. Both scans walk the line by code point, track the cell column with
 * width, and treat col % columns == columns - 1 as the last column. alt tries removal first and
 * only then insertion, so a line gets at most one form. An Alt records the UTF-16 positions it
 * touched and maps ranges in its text back to the line it came from.
 */
package com.quatebex.scrollgrep.core

/**
 * Wide-char padding: the space put before a wide char that would otherwise land in the last column.
 *
 * Works with UTF16 indices. [alt] returns `null` for a line with no wide chars.
 */
object WidePadding {

    /**
     * removed holds ascending indices in the source line, and inserted holds ascending indices in
     * text; normally only one of them is non-empty.
     */
    class Alt(
        /**
         * The line with padding removed or inserted.
         */
        override val text: String,
        private val removed: IntArray,
        private val inserted: IntArray = IntArray(0)
    ) : AltForm {

        /**
         * Raw range (end exclusive) → held range (both inclusive).
         */
        override fun heldRange(start: Int, endExclusive: Int): IntRange =
            IntRange(toHeld(start), toHeld(endExclusive - 1))

        /**
         * Raw index → held index.
         */
        fun toHeld(i: Int): Int {
            // Each removal at or before the running index moves the held index one further.
            var r = i
            // For example, with removed = [3], toHeld(3) steps past 3 and returns 4, the source
            // index of the char that now sits at text index 3.
            for (x in removed) {
                if (x > r) break
                r++
            }
            // Each inserted space before i moves the held index one back.
            var shift = 0
            // For example, with inserted = [2], toHeld(3) returns 2, and the inserted space itself
            // at index 2 also maps to 2, its wide char.
            for (x in inserted) {
                if (x >= i) break
                shift++
            }
            return r - shift
        }

    }

    /** `null` when nothing would actually change. */
    fun alt(line: String, columns: Int): Alt? =
        removePadding(line, columns) ?: insertPadding(line, columns)

    /** The line with padding removed, or the line itself when there is none to remove. */
    fun strip(line: String, columns: Int): String = removePadding(line, columns)?.text ?: line

    /**
     * Insert form: a single space inserted before each wide char that has landed in the last column.
     */
    private fun insertPadding(line: String, columns: Int): Alt? {
        // Returns null for fewer than two columns or when no char is at or above 0x1100.
        if (columns < 2 || !hasWide(line)) return null
        var col = 0
        var inserted: MutableList<Int>? = null
        val sb = StringBuilder(line.length + 2)
        var i = 0
        while (i < line.length) {
            val cp = Character.codePointAt(line, i)
            val w = width(cp)
            // For example, with 80 columns a wide char reaching col 79 would straddle the edge, so
            // a space takes that cell and the char moves to the next row.
            if (w == 2 && col % columns == columns - 1) {
                (inserted ?: ArrayList<Int>(2).also { inserted = it }).add(sb.length)
                sb.append(' ')
                col++
            }
            sb.appendCodePoint(cp)
            col += w
            i += Character.charCount(cp)
        }
        // Returns null when no wide char reached the last column, which is how alt tells that
        // nothing changes.
        inserted ?: return null
        return Alt(sb.toString(), IntArray(0), inserted!!.toIntArray())
    }

    private fun removePadding(line: String, columns: Int): Alt? {
        if (columns < 2 || !hasWide(line)) return null
        var col = 0
        var removed: MutableList<Int>? = null
        var i = 0
        while (i < line.length) {
            val cp = Character.codePointAt(line, i)
            val n = Character.charCount(cp)
            // Only a space in the last column whose very next UTF-16 char is wide counts as
            // padding.
            if (cp == ' '.code && col % columns == columns - 1 &&
                i + 1 < line.length && width(Character.codePointAt(line, i + 1)) == 2
            ) {
                (removed ?: ArrayList<Int>(2).also { removed = it }).add(i)
                // The padding space still fills its column.
                col++
            } else {
                col += width(cp)
            }
            i += n
        }
        removed ?: return null
        // Each removed index drops exactly one UTF-16 char, so this capacity is exact.
        val sb = StringBuilder(line.length - removed!!.size)
        var from = 0
        for (r in removed!!) {
            sb.append(line, from, r)
            from = r + 1
        }
        sb.append(line, from, line.length)
        return Alt(sb.toString(), removed!!.toIntArray())
    }

    /**
     * Checks UTF-16 chars, and surrogates are above 0x1100, so any line holding a width-2 code
     * point passes.
     */
    private fun hasWide(s: String): Boolean = s.any { it.code >= 0x1100 }

    /** Terminal cell width of a code point: combining marks `0`, East-Asian wide / fullwidth `2`, else `1`. */
    fun width(cp: Int): Int = when {
        // Everything below 0x300 is width 1 without a character-type lookup.
        cp < 0x300 -> 1
        Character.getType(cp) == Character.NON_SPACING_MARK.toInt() ||
                Character.getType(cp) == Character.ENCLOSING_MARK.toInt() ||
                cp == 0x200B -> 0 // zero-width space
        cp in 0x1100..0x115F ||
                cp in 0x2E80..0x303E ||
                cp in 0x3041..0x33FF ||
                cp in 0x3400..0x4DBF ||
                cp in 0x4E00..0x9FFF ||
                cp in 0xA000..0xA4CF ||
                cp in 0xAC00..0xD7A3 ||
                cp in 0xF900..0xFAFF ||
                cp in 0xFE30..0xFE4F ||
                cp in 0xFF00..0xFF60 ||
                cp in 0xFFE0..0xFFE6 ||
                cp in 0x1F300..0x1F64F ||
                cp in 0x1F900..0x1F9FF ||
                cp in 0x20000..0x3FFFD -> 2

        else -> 1
    }
}
