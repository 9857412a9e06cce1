/*
 * Holds one displayed line: its text, highlight spans and match flag; toString yields the text.
 */
package com.quatebex.scrollgrep.core

class LineRow(
    override val lineIndex: Long,
    val text: String,
    val highlights: List<Highlight>,
    val isMatch: Boolean,
) : Row {
    // Cached link data for this row, set by its users.
    @Volatile var linkCache: Any? = null

    override fun toString(): String = text
}
