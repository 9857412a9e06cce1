/*
 * A row that holds only its line index and always prints as the fixed separator string.
 */
package com.quatebex.scrollgrep.core

/**
 * Row shown as the [SEPARATOR] line.
 */
class SeparatorRow(override val lineIndex: Long) : Row {
    override fun toString(): String = SEPARATOR
    companion object {
        const val SEPARATOR = "--"
    }
}
