/*
 * Holds one search pattern's text and flags; isEmpty is true only when the text has no characters.
 */
package com.quatebex.scrollgrep.core

data class PatternSpec(
    val text: String,
    val matchCase: Boolean = false,
    val wholeWord: Boolean = false,
    val regex: Boolean = false,
    val mode: PatternMode = PatternMode.INCLUDE,
    val colorIndex: Int = 0,
    val watch: Boolean = false,
) {
    val isEmpty: Boolean get() = text.isEmpty()
}
