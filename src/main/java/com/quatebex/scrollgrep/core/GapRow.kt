/*
 * Provides a Row that has only a line index and always prints as the fixed marker string.
 */
package com.quatebex.scrollgrep.core

/** Stands in for elided lines at a gap in scrollback. */
class GapRow(override val lineIndex: Long) : Row {
    override fun toString(): String = TEXT

    companion object {
        const val TEXT = "⋯ the Terminal skipped lines here ⋯"
    }
}
