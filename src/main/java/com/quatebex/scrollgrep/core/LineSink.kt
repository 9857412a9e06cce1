package com.quatebex.scrollgrep.core

/**
 * Consumes the line-stream events of a [LineStream]; register it with [LineStream.addSink].
 *
 * Line indices are stream coordinates; convert view-local lines with [LineStream.toStream].
 */
interface LineSink {
    /** Lines in [start, start+texts.size) gained or changed their text. */
    fun linesChanged(start: Long, texts: List<String>)

    /** Lines from [from] on no longer exist. */
    fun linesRemoved(from: Long) {}

    /** Lines from [from] on were re-decided and their text may still read the same — callers
     * holding line contents must treat them as stale. Defaults to a remove. */
    fun linesRestated(from: Long) = linesRemoved(from)

    /** Output was skipped; a gap marker sits at stream line [at]. */
    fun gap(at: Long) {}
}
