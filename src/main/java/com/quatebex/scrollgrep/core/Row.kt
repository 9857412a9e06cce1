/*
 * A sealed row type whose every implementation carries a Long lineIndex.
 */
package com.quatebex.scrollgrep.core

sealed interface Row {
    val lineIndex: Long
}
