package com.quatebex.scrollgrep.core

/** A highlighted span of a line from [start] to [end], with a palette colour index. */
data class Highlight(val start: Int, val end: Int, val colorIndex: Int)
