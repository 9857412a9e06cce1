/*
 * Turns successive views of an OutputView into stream-numbered line events for the registered
 * LineSinks. readAll and changed read view lines, shift them by base into stream coordinates and
 * report them. The last view line is never reported; it is read only as part of the text to match.
 * When a view looks replaced, replaced() matches its text against the kept segment tails to
 * recover base. Without a match, a new segment starts at the frontier, either after a gap marker
 * or after everything is removed. Stream indices only grow: end is the frontier, and removals
 * notify sinks before segments and tails are cut back.
 */
package com.quatebex.scrollgrep.core

import kotlin.collections.ArrayDeque

/**
 * Reconciles successive snapshots of an [OutputView] into one stream of lines. Each segment
 * keeps the text of its last lines, which is used to find where a replaced view continues
 * the stream.
 */
class LineStream(private val view: OutputView) {

    /** A run of stream lines; [tail] holds the text of its last lines. */
    private class Segment(var start: Long) {
        var end: Long = start
        var tail: List<String> = emptyList()
    }

    private val sinks = ArrayList<LineSink>() // copied before each dispatch

    /** Offset from view line numbers to stream line numbers. */
    var base = 0L
        private set

    /**
     * View line up to which, exclusive, lines have been reported; it is negative until the first
     * readAll, which is what makes that call deliver to all sinks.
     */
    private var finishedEnd = -1L
    /**
     * View lines below this are skipped by readAll and changed; each replacement sets it to the
     * new first line.
     */
    private var validFrom = Long.MIN_VALUE
    /**
     * Set when a replacement leaves only one empty line, so the next changed() goes straight to
     * replaced().
     */
    private var awaitingContent = false

    /** One past the highest line known in the stream — the frontier the next snapshot extends. */
    var end = 0L
        private set

    /**
     * Lowest stream line reported since the last clearAll, which removes everything from here.
     */
    private var low = 0L
    private var prependable = true // false once old segments have been dropped

    /** Number of gap markers emitted for skipped output. */
    var gapCount = 0
        private set

    private val segments = ArrayDeque<Segment>() // gaps split the stream into segments

    fun addSink(sink: LineSink) { sinks += sink }
    fun removeSink(sink: LineSink) { sinks -= sink }

    fun toStream(modelLine: Long): Long = modelLine + base

    /** Reads the current view: the first call delivers it to all sinks, later calls hand the
     *  already delivered, still valid lines to [sink] only. */
    fun readAll(sink: LineSink) {
        val f = view.firstLine
        val l = view.lastLine
        if (finishedEnd < 0) {
            finishedEnd = f; end = f; low = f
            if (f < l) report(f, read(f, l))
            finishedEnd = l
            return
        }
        // Only lines already delivered and still valid.
        val hi = minOf(finishedEnd, l)
        val lo = maxOf(f, validFrom)
        if (lo < hi) sink.linesChanged(base + lo, read(lo, hi))
    }

    /** The host changed [changedLine] and the lines after it. */
    fun changed(changedLine: Long) {
        val f = view.firstLine
        val l = view.lastLine
        if (awaitingContent || (f == 0L && changedLine <= 0L && finishedEnd > 0L && !blankWindow())) {
            replaced(); return
        }
        if (finishedEnd >= 0 && l < finishedEnd) {
            removeFrom(base + l) // the view lost lines at its end
            finishedEnd = l
        }
        // Starts at the changed line but never past finishedEnd, so lines beyond the old frontier
        // are delivered too, and never before the view start or validFrom.
        val lo = maxOf(f, validFrom, if (finishedEnd < 0) f else minOf(changedLine, finishedEnd))
        if (lo < l) report(base + lo, read(lo, l))
        finishedEnd = l
    }

    private fun blankWindow(): Boolean {
        val tail = segments.lastOrNull()?.tail ?: return false
        return tail.isNotEmpty() && tail.all { it.isBlank() }
    }

    private fun replaced() {
        val f = view.firstLine
        val l = view.lastLine
        if (l <= f) {
            if (view.text(l).isEmpty()) { awaitingContent = true; return }
            // Single line with content: start over.
            awaitingContent = false
            clearAll(f, emptyList())
            finishedEnd = l
            return
        }
        awaitingContent = false
        val lines = read(f, l)
        // The unreported last line is added to the text being matched.
        val match = locate(lines + view.text(l))
        if (match != null) {
            val (seg, p) = match
            val pos0 = seg.end - 1 - p
            base = pos0 - f // stream coordinate offset for the current first line
            if (base + f < seg.start &&
                (!prependable || seg !== segments.first())) {
                // The view would start before the matched segment, which can't be extended
                // backwards: restate from the segment start and deliver the view there.
                val at = seg.start
                restateFrom(at)
                if (segments.lastOrNull()?.start != at) segments.addLast(Segment(at))
                base = at - f
                validFrom = f
                report(at, lines)
                finishedEnd = l
                return
            }
            // Re-decide from the matched anchor when it is not in the newest segment or the
            // stream already runs past it.
            if (seg !== segments.last() || end > seg.end) restateFrom(seg.end)
            validFrom = f
            report(base + f, lines)
            finishedEnd = l
            return
        }
        if (!view.canSkipOutput) {
            clearAll(f, lines)
            finishedEnd = l
            return
        }
        // Unmatched replacement filling more than half the screen: emit a gap marker and
        // continue after it; otherwise start over. Indices are never reset.
        val skippable = rowsUsed(lines) > (view.screenRows ?: DEFAULT_ROWS) / 2
        if (skippable) {
            val marker = end // the gap stub sits at the frontier, before the skipped window
            sinks.toList().forEach { it.gap(marker) }
            gapCount++
            end = marker + 1
            base = end - f
            validFrom = f
            segments.addLast(Segment(end)) // the window after the stub starts its own segment
            // Once old segments are dropped, the first segment no longer starts the stream, so it
            // may not grow backwards.
            while (segments.size > MAX_SEGMENTS) { segments.removeFirst(); prependable = false }
            report(end, lines)
        } else {
            clearAll(f, lines)
        }
        finishedEnd = l
    }

    // Screen rows the snapshot occupies up to its last non-blank line, counting wrapped lines.
    private fun rowsUsed(lines: List<String>): Int {
        val cols = (view.screenColumns ?: DEFAULT_COLUMNS).coerceAtLeast(1)
        val used = lines.indexOfLast { it.isNotBlank() } + 1
        var rows = 1
        // Ceiling division with at least one row per line; e.g. 80 columns and lengths 100, 0, 5
        // give 1+2+1+1 = 5 rows.
        for (i in 0 until used) rows += maxOf(1, (lines[i].length + cols - 1) / cols)
        return rows
    }

    private fun locate(lines: List<String>): Pair<Segment, Int>? {
        if (segments.isEmpty()) return null
        var firstPos: HashMap<String, MutableList<Int>>? = null // built lazily
        // Segments are tried newest first, so repeated output continues the newest segment.
        for (seg in segments.asReversed()) { // newest first
            val tail = seg.tail
            if (tail.isEmpty()) continue
            val index = firstPos ?: HashMap<String, MutableList<Int>>().also { map ->
                lines.forEachIndexed { i, t -> map.getOrPut(t) { ArrayList(1) }.add(i) }
            }.also { firstPos = it }
            val starts = index[tail[0]] ?: continue
            for (p in starts) {
                if (p + tail.size > lines.size) break // position lists are ascending
                if ((1 until tail.size).all { lines[p + it] == tail[it] }) return seg to p + tail.size - 1
            }
        }
        return null
    }

    private fun clearAll(f: Long, lines: List<String>) {
        val marker = end // the new segment starts at the frontier
        // Sinks drop everything from low, and end is then restored, so new lines continue at the
        // old frontier instead of reusing indices.
        removeFrom(low)
        segments.clear()
        prependable = true
        end = marker
        low = marker
        base = marker - f
        segments.addLast(Segment(marker))
        validFrom = f
        if (lines.isNotEmpty()) report(marker, lines)
    }

    private fun restateFrom(from: Long) = removeFrom(from, restated = true)

    private fun removeFrom(from: Long, restated: Boolean = false) {
        if (from >= end) return
        sinks.toList().forEach { if (restated) it.linesRestated(from) else it.linesRemoved(from) }
        end = from
        // At least one segment is always kept, even if it now starts at or after end.
        while (segments.size > 1 && segments.last().start >= end) segments.removeLast()
        val last = segments.lastOrNull() ?: return
        if (last.end > end) { // truncate that segment's kept tail to the new end
            // E.g. a 12-line tail ending at 100 with a new end of 95 keeps 7 lines.
            val keep = (last.tail.size - (last.end - end)).toInt().coerceAtLeast(0)
            last.tail = last.tail.subList(0, keep).toList()
            last.end = maxOf(end, last.start)
        }
    }

    private fun report(start: Long, contents: List<String>) {
        if (contents.isEmpty()) return
        sinks.toList().forEach { it.linesChanged(start, contents) }
        val seg = segments.lastOrNull() ?: Segment(start).also { segments.addLast(it) }
        if (start < seg.start) seg.start = start
        if (start < low) low = start
        val newEnd = maxOf(seg.end, start + contents.size)
        val tailStart = maxOf(newEnd - TAIL, seg.start)
        val oldStart = seg.end - seg.tail.size
        // A line whose text is unknown breaks the tail; only the run after the last such line
        // is kept, so locate() won't anchor on text that isn't contiguous.
        val tail = ArrayList<String>((newEnd - tailStart).toInt())
        for (i in tailStart until newEnd) {
            val t = when {
                i in start until start + contents.size -> contents[(i - start).toInt()]
                i >= oldStart && i < seg.end -> seg.tail[(i - oldStart).toInt()]
                else -> null
            }
            if (t == null) tail.clear() else tail.add(t)
        }
        seg.tail = tail
        seg.end = newEnd
        if (newEnd > end) end = newEnd
    }

    private fun read(from: Long, to: Long): List<String> {
        // Half-open range [from, to).
        if (from >= to) return emptyList()
        return (from until to).map { view.text(it) }
    }

    companion object {
        /**
         * TAIL is the tail length kept per segment, and MAX_SEGMENTS caps the deque; the defaults
         * apply when the view gives no screen size.
         */
        const val TAIL = 12
        const val MAX_SEGMENTS = 512
        const val DEFAULT_ROWS = 24
        const val DEFAULT_COLUMNS = 80
    }
}
