package com.quatebex.scrollgrep.core

/**
 * A contiguous, readable window of output lines ([firstLine]..[lastLine]).
 */
interface OutputView {
    /** Index of the first readable line. */
    val firstLine: Long

    /** Last readable line, inclusive. */
    val lastLine: Long

    /** Text of [line]. */
    fun text(line: Long): String

    /** Visible grid size, when the host has a terminal model. */
    val screenRows: Int?
    val screenColumns: Int?

    /** If true, a large unmatched replacement snapshot is continued after a gap marker
     *  instead of clearing the stream. */
    val canSkipOutput: Boolean
}
