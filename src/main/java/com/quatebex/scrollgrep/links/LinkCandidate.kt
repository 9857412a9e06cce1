package com.quatebex.scrollgrep.links

/**
 * A clickable form inside one log line. The render path needs the exact span so the printed
 * characters can wear an underline, the parse path needs path+line+column to hand over to the IDE.
 */
data class LinkCandidate(
    /** Span covering exactly the PRINTED characters, never a shortened resolve target. */
    val start: Int,
    val end: Int,
    val kind: LinkKind,
    val path: String,
    val line: Int? = null,
    val column: Int? = null,
    /**
     * A package-derived suffix such as `com/x/Foo.kt` for kinds where the line only carries a
     * file name (JVM frames).
     */
    val pathSuffix: String? = null
)
