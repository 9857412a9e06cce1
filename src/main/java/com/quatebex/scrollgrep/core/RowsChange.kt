package com.quatebex.scrollgrep.core

/**
 * What changed in the row list between two versions.
 */
data class RowsChange(
    /** Rows dropped from the very front. */
    val removedFromHead: Int,
    val oldSizeAfterHead: Int,
    val keptBefore: Int,
    /** Current list size. */
    val newSize: Int,
)
