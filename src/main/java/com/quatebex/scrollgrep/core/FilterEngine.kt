/*
 * Keeps a bounded, absolutely indexed buffer of received lines beside a parallel deque of per-line
 * filter results, and derives the display rows from them: matched lines, context lines, separators
 * and gap markers, limited to the scope's line range. Every mutation path (reset, setLines,
 * markGap, truncateFrom) updates the deques, the held-byte estimate and the match count, trims to
 * the limits, then rebuilds rows from the earliest affected line and fires a RowsChange. Changing
 * the filter snapshots the texts into a Refilter that may finish elsewhere. While it is pending,
 * recounts and rebuilds are skipped and finishFilter's merge does them once.
 */
package com.quatebex.scrollgrep.core

import java.util.TreeSet

/**
 * Holds the buffered lines, evaluates the filter per line, applies the
 * scope, and maintains the rows the view displays, telling listeners
 * what changed through [RowsChange] notifications.
 *
 * Rows carry absolute line indices, so the buffer can grow at the tail
 * and trim at the head without re-deriving the whole display: changes
 * rebuild the rows from the affected line (minus context) onwards.
 *
 * A gap (lines that were never received) is a null slot in this buffer,
 * marked in [gaps]. While an asynchronous refilter started by
 * [startFilter] is pending, rows are not rebuilt until it is
 * [finishFilter]ed.
 */
class FilterEngine(
    historyLimit: Int = DEFAULT_HISTORY_LIMIT,
    memoryLimitBytes: Long = DEFAULT_MEMORY_LIMIT_BYTES,
) {

    companion object {
        const val MAX_CONTEXT = 20
        const val DEFAULT_HISTORY_LIMIT = 200_000

        /**
         * Retained-text memory budget. Once exceeded, the text of old
         * non-matching lines away from any match is released first;
         * lines are dropped from the head only if that is not enough.
         */
        const val DEFAULT_MEMORY_LIMIT_BYTES = 32L * 1024 * 1024

        /** Estimated cost of one buffer slot, on top of its text. */
        private const val SLOT_COST = 16L

        /**
         * The alternative forms [t] may be matched against at [columns]
         * columns: the wide-char padding variant and the composed-accent
         * variant, whichever apply.
         */
        fun alternativeForms(t: String, columns: Int): List<AltForm> {
            val wide = WidePadding.alt(t, columns)
            val accent = AccentForm.composed(t)
            // Each helper yields null when its variant does not apply, so only the non-null forms
            // are kept, wide form first.
            return when {
                wide == null && accent == null -> emptyList()
                accent == null -> listOf(wide!!)
                wide == null -> listOf(accent)
                else -> listOf(wide, accent)
            }
        }

        /** Rough heap cost of [t]: object overhead plus a Latin-1 or
         *  UTF-16 payload rounded up to 8 bytes. */
        fun textCost(t: String): Long {
            // One character above U+00FF makes the whole string cost two bytes per char; otherwise
            // one byte per char is assumed.
            var wide = false
            for (ch in t) {
                if (ch > '\u00ff') {
                    wide = true
                    break
                }
            }
            val payload = if (wide) 2L * t.length else t.length.toLong()
            // Payload is rounded up to a multiple of 8: "abc" costs 40 + 8 = 48, and a 5-char
            // string with one CJK char costs 40 + 16 = 56.
            return 40 + ((payload + 7) and 7L.inv())
        }
    }

    /**
     * An evaluation of [filter] over a snapshot of the buffer, which may
     * run off the EDT ([compute]). Anchored to [first]: on merge the
     * engine only keeps results whose line text is still the same.
     */
    class Refilter(
        val filter: CompiledFilter,
        internal val first: Long,
        internal val texts: Array<String?>,
        private val columns: Int,
    ) {
        /**
         * Aligned with texts; a slot stays null for a null text, an empty filter or a null
         * (non-matching) evaluate result.
         */
        internal val results: Array<List<Highlight>?> = arrayOfNulls(texts.size)
        /**
         * Resume point for compute; it advances only after a whole block, so the next call
         * continues at a block boundary.
         */
        private var next = 0

        /**
         * Written by the engine while compute may run on another thread; read once per block, so
         * cancellation takes effect within 256 lines.
         */
        @Volatile
        var cancelled: Boolean = false

        /**
         * Set only after the last block; finishFilter refuses to merge until it reads true.
         */
        @Volatile
        var done: Boolean = false
            private set

        val lineCount: Int get() = texts.size

        /**
         * Evaluates the remaining lines in blocks of 256 until all are
         * done (returns true), the job is cancelled, or [deadlineNanos]
         * has passed (returns false; a later call resumes).
         */
        fun compute(deadlineNanos: Long = Long.MAX_VALUE): Boolean {
            val f = filter
            while (next < texts.size) {
                if (cancelled) return false
                val end = minOf(texts.size, next + 256)
                for (i in next until end) {
                    // A null text (gap or released line) keeps a null result.
                    results[i] = texts[i]?.let {
                        if (f.isEmpty()) null else f.evaluate(it, alternativeForms(it, columns))
                    }
                }
                next = end
                // Checked only between blocks and only while lines remain, so each call evaluates
                // at least one block; with 600 lines and a passed deadline, the first call does
                // 0..255 and the next resumes at 256.
                if (deadlineNanos != Long.MAX_VALUE && next < texts.size && System.nanoTime() > deadlineNanos) {
                    return false
                }
            }
            done = true
            return true
        }
    }

    /** Terminal width in columns, used for the wide-char padding variant. */
    var wrapColumns: Int = 0

    /** Maximum number of retained lines. The effective cap is the smaller
     *  of this and what fits in [memoryLimitBytes]. */
    var historyLimit: Int = historyLimit
        set(value) {
            // Trims immediately, so lowering the limit drops head lines at once and notifies
            // listeners.
            require(value > 0)
            field = value
            trimHistory()
        }

    /** Memory budget for retained text (see [DEFAULT_MEMORY_LIMIT_BYTES]). */
    var memoryLimitBytes: Long = memoryLimitBytes
        set(value) {
            require(value > 0)
            field = value
            trimHistory()
        }

    /**
     * lines and matches always have the same size: slot k is absolute line firstLine + k, and a
     * null text marks a gap or released line.
     */
    private val lines = ArrayDeque<String?>()
    private val matches = ArrayDeque<List<Highlight>?>()
    /** Held buffer heap in bytes (rough: strings + slots). */
    var heldBytes: Long = 0L
        private set
    /** First line index not yet considered for text release. Keeps the
     *  release from rescanning the same lines on every append. */
    private var releaseCursor: Long = 0
    /** Slots that currently hold no text (released lines and gaps). */
    var releasedLines: Long = 0
        private set
    /** The refilter in flight, if any; only the newest one survives. */
    private var pending: Refilter? = null
    /**
     * Absolute index of slot 0; trimming advances it, while reset, a prepend or the very first
     * batch can move it.
     */
    var firstLine: Long = 0
        private set
    /**
     * Kept in ascending lineIndex order, which rowOfLine's binary search and rebuildFrom's tail
     * trimming rely on.
     */
    private val rows = ArrayDeque<Row>()
    private var currentFilter: CompiledFilter = CompiledFilter.EMPTY
    /**
     * Setting routes through [startFilter] and requires it to complete
     * synchronously. Asynchronous callers use [startFilter]/[finishFilter].
     */
    var filter: CompiledFilter
        get() = currentFilter
        set(f) = check(startFilter(f, Long.MAX_VALUE) == null)

    var scope: Scope = Scope.AllOutput
        set(s) {
            // The range must be resolved before counting and rebuilding, since both read
            // scopeRange.
            field = s; recomputeScope(); recount(); fullRebuild()
        }

    var contextLines: Int = 0
        set(n) {
            require(n in 0..MAX_CONTEXT)
            // An unchanged value returns early, avoiding a full rebuild and notification.
            if (n == field) return
            field = n; fullRebuild()
        }

    /** Ordered by outputStartLine; the last one is the current command. */
    var commands: List<CommandInfo> = emptyList()
        set(list) {
            field = list
            // Only a change in the resolved range recounts and rebuilds; new commands that leave
            // the range alone cost nothing.
            if (recomputeScope()) {
                recount()
                fullRebuild()
            }
        }

    /** Matches currently held and inside the scope. */
    var matchCount: Int = 0
        private set

    /** Matched lines that have been dropped from the head of the buffer. */
    var droppedMatches: Long = 0
        private set

    /** The active scope as a line range, or null for all output. */
    private var scopeRange: LongRange? = null

    /**
     * Counts gap markers within the scope, both ends inclusive: gaps {5, 12, 30} with range 10..20
     * give 1.
     */
    val gapCount: Int get() {
        if (gaps.isEmpty()) return 0
        val r = scopeRange ?: return gaps.size
        if (r.isEmpty()) return 0
        return gaps.subSet(r.first, true, r.last, true).size
    }

    /**
     * Exclusive end: the last held line is endLine - 1.
     */
    val endLine: Long get() = firstLine + lines.size

    /** True while an asynchronous refilter is in flight. */
    val isFiltering: Boolean get() = pending != null

    private val gaps = TreeSet<Long>()

    private fun eval(f: CompiledFilter, t: String): List<Highlight>? =
        if (f.isEmpty()) null
        else f.evaluate(t, alternativeForms(t, wrapColumns))

    // --- view access -----------------------------------------------------

    val rowCount: Int get() = rows.size
    /**
     * Indexes the deque directly, so an out-of-range i throws.
     */
    fun row(i: Int): Row = rows[i]
    /**
     * A copy, so callers can keep it across later rebuilds.
     */
    fun rowsSnapshot(): List<Row> = rows.toList()

    /** Current text of [index], or null for gap, released or absent lines. */
    fun lineText(index: Long): String? =
        if (index in firstLine..<endLine) lines[(index - firstLine).toInt()] else null

    /** The last command whose output span contains [index], or null. */
    fun commandForLine(index: Long): CommandInfo? =
        commands.lastOrNull { index >= it.outputStartLine && (it.endLine == null || index < it.endLine) }

    private val listeners = ArrayList<(RowsChange) -> Unit>()

    /** The texts of the matched lines among the current rows. */
    fun matchedLines(): List<String> =
        rows.filterIsInstance<LineRow>().filter { it.isMatch }.map { it.text }

    /** The displayed result as text: one line per row via the row `toString`. */
    fun resultText(): List<String> = rows.map { it.toString() }

    /** Index in [rows] of the non-separator row for [lineIndex], else -1. */
    fun rowOfLine(lineIndex: Long): Int {
        var lo = 0
        var hi = rows.size - 1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val r = rows[mid]
            when {
                r.lineIndex < lineIndex -> lo = mid + 1
                r.lineIndex > lineIndex -> hi = mid - 1
                r is SeparatorRow -> lo = mid + 1
                else -> return mid
            }
        }
        return -1
    }

    /**
     * Listeners run synchronously inside fire, on the thread that mutates the engine.
     */
    fun addRowsListener(l: (RowsChange) -> Unit) {
        listeners += l
    }

    fun removeRowsListener(l: (RowsChange) -> Unit) {
        listeners -= l
    }

    // --- buffer updates --------------------------------------------------

    /**
     * Replaces the whole buffer with [texts] starting at line [first],
     * cancelling any pending refilter, then rebuilds the rows once.
     */
    fun reset(first: Long, texts: List<String>) {
        // The whole old row list is reported as removed from the head, so listeners discard
        // everything.
        val headRemoved = rows.size
        // Cancelled and cleared, so a late finishFilter for the old job is refused.
        pending?.cancelled = true
        pending = null
        lines.clear(); matches.clear(); rows.clear(); gaps.clear()
        heldBytes = 0
        releasedLines = 0
        firstLine = first
        releaseCursor = first
        for (t in texts) {
            // Each text is evaluated synchronously with the current filter.
            lines.addLast(t); matches.addLast(eval(filter, t)); heldBytes += SLOT_COST + textCost(t)
        }
        droppedMatches = 0
        // No notification here; the head change is folded into the single forced change below.
        trimHistory(false)
        recomputeScope()
        recount()
        // Forced so listeners hear of the reset even when both old and new row lists are empty.
        rebuildFrom(firstLine, RowsChange(headRemoved, 0, 0, 0), force = true)
    }

    /**
     * Lines arrived starting at [start]. Lines before the buffer's start
     * are prepended only when the batch reaches back to it and no match
     * has been dropped yet; a jump past the end is padded with empty lines.
     */
    fun setLines(start: Long, texts: List<String>) {
        if (texts.isEmpty()) return
        var t = texts
        var s = start
        var prepended = false
        // Before any line exists, move the buffer start to the first batch.
        if (lines.isEmpty() && rows.isEmpty() && s != firstLine && endLine == firstLine) { firstLine = s; releaseCursor = s }
        if (s < firstLine) {
            val skip = (firstLine - s).coerceAtMost(t.size.toLong()).toInt()
            // Once a match has been trimmed from the head, older lines are discarded instead of
            // re-added.
            if (s + t.size >= firstLine && droppedMatches == 0L) {
                // The batch reaches back to the buffer's start: extend
                // the buffer backwards with the leading lines.
                for (i in skip - 1 downTo 0) { val text = t[i]; val m = eval(filter, text); lines.addFirst(text); matches.addFirst(m); heldBytes += SLOT_COST + textCost(text) }
                firstLine = s
                // Pulled back so the prepended lines can be released later.
                releaseCursor = minOf(releaseCursor, s)
                prepended = true
            }
            // The leading lines are cut from the batch whether or not they were prepended.
            t = t.subList(skip, t.size)
            s += skip
            if (t.isEmpty() && !prepended) return
        }
        // Smallest absolute index modified; Long.MAX_VALUE means nothing changed. Padding counts as
        // a change, since the empty lines may be context of a match before them.
        var changed = if (endLine < s) endLine else Long.MAX_VALUE
        // Pads with real empty lines, not gaps; each costs SLOT_COST + textCost("") = 16 + 40 = 56
        // bytes.
        while (endLine < s) { lines.addLast(""); matches.addLast(null); heldBytes += SLOT_COST + textCost("") }
        for ((i, text) in t.withIndex()) {
            val idx = s + i
            val slot = (idx - firstLine).toInt()
            if (slot < lines.size) {
                val oldText = lines[slot]
                // Re-sent identical text is skipped, so duplicates cause no rebuild.
                if (oldText == text) continue
                // Filling a null slot clears its gap marker if it had one, and it leaves the
                // released count below.
                if (oldText == null) gaps -= idx
                val old = matches[slot]
                val nw = eval(filter, text)
                // The slot already existed, so only the text costs swap; SLOT_COST is unchanged.
                if (oldText == null) releasedLines-- else heldBytes -= textCost(oldText)
                heldBytes += textCost(text)
                lines[slot] = text; matches[slot] = nw
                // matchCount is kept in step per line instead of recounted.
                adjustCount(idx, old != null, nw != null)
                if (idx < changed) changed = idx
            } else {
                val nw = eval(filter, text)
                lines.addLast(text); matches.addLast(nw)
                heldBytes += SLOT_COST + textCost(text)
                adjustCount(idx, false, nw != null)
                if (idx < changed) changed = idx
            }
        }
        // A prepend puts lines before every existing row, so the rows are rebuilt from the start.
        if (prepended) {
            // A refilter in flight rebuilds the rows on merge: just
            // bound the arrays.
            if (pending != null) { trimHistory(); return }
            val headRemoved = rows.size
            recomputeScope(); recount()
            // Rows are cleared before trimming so the trim removes none, and the single forced
            // change reports the whole old list as removed.
            rows.clear()
            trimHistory(false)
            rebuildFrom(firstLine, RowsChange(headRemoved, 0, 0, 0), force = true, alreadyCleared = true)
            return
        }
        if (changed == Long.MAX_VALUE) return
        // A refilter in flight rebuilds the rows on merge: just bound
        // the arrays.
        if (pending != null) { trimHistory(); return }
        // Pair of (rows dropped from the head, remaining rows), carried into the rebuild's change.
        val head = trimHistory(false)
        if (recomputeScope()) {
            // The scope range moved: which lines are in scope changed wholesale.
            recount()
            rebuildFrom(firstLine, RowsChange(head.first, head.second, 0, 0), force = true)
            return
        }
        // Clamped because the changed line may itself have been trimmed away.
        rebuildFrom(maxOf(changed, firstLine), RowsChange(head.first, head.second, 0, 0))
    }

    /** Drops every line from [from] upward. */
    fun truncateFrom(from: Long) {
        // Nothing at or beyond the end to drop.
        if (from >= endLine) return
        // A cut below the start empties the buffer but keeps firstLine.
        val f = maxOf(from, firstLine)
        while (endLine > f) {
            val idx = endLine - 1
            val m = matches.removeLast()
            removedText(lines.removeLast())
            // Each removed in-scope match decrements matchCount, so no recount is needed.
            adjustCount(idx, m != null, false)
        }
        // Keeps the release cursor within the buffer.
        if (releaseCursor > endLine) releaseCursor = endLine
        // Gap markers at or above the cut go with their slots.
        gaps.tailSet(f, true).clear()
        recomputeScope()
        // No head removal; the forced change lets listeners resync from the cut.
        rebuildFrom(f, RowsChange(0, rows.size, 0, 0), force = true)
    }

    /**
     * Marks line [from] as a gap (lines that will never be received),
     * padding any jump past the end with empty lines, then rebuilds rows
     * from the gap.
     */
    fun markGap(from: Long) {
        // A gap can only be marked at or beyond the end; earlier indices are ignored.
        if (from < endLine) return
        if (lines.isEmpty() && rows.isEmpty() && endLine == firstLine) {
            firstLine = from
            releaseCursor = from
        }
        val padded = endLine
        while (endLine < from) { lines.addLast(""); matches.addLast(null); heldBytes += SLOT_COST + textCost("") }
        lines.addLast(null)
        matches.addLast(null)
        // A gap slot costs only SLOT_COST and counts among the released lines.
        heldBytes += SLOT_COST
        releasedLines++
        gaps += from
        // A refilter in flight rebuilds the rows on merge.
        if (pending != null) return
        val head = trimHistory(false)
        // Rows are rebuilt from the padding before the gap, so a gap row can appear after the last
        // window and the padding can be context of a match before it.
        rebuildFrom(maxOf(padded, firstLine), RowsChange(head.first, head.second, 0, 0))
    }

    /**
     * Sets [f] as the filter and evaluates it over a snapshot of the
     * buffer, for at most [syncBudgetNanos] on the caller's thread
     * ([Long.MAX_VALUE] = to completion). Returns null if it completed
     * and was merged, otherwise the pending job, which the caller runs
     * to completion and hands to [finishFilter].
     */
    fun startFilter(f: CompiledFilter, syncBudgetNanos: Long): Refilter? {
        // Only the newest job survives; the previous one is cancelled.
        pending?.cancelled = true
        pending = null
        // Set before computing, so lines arriving while the job is pending are evaluated with f
        // directly.
        currentFilter = f
        // The array copies references; merge compares each slot's text by identity with this
        // snapshot.
        val job = Refilter(f, firstLine, lines.toTypedArray(), wrapColumns)
        // A budget of 2 ms sets the deadline 2 ms from now; Long.MAX_VALUE disables it.
        val deadline = if (syncBudgetNanos == Long.MAX_VALUE) Long.MAX_VALUE else System.nanoTime() + syncBudgetNanos
        // Completed within budget: merged on this thread and null returned.
        if (job.compute(deadline)) { merge(job); return null }
        pending = job
        return job
    }

    /** Merges a finished job's result. Returns false when it is dropped
     *  or not done yet. */
    fun finishFilter(job: Refilter): Boolean {
        // A job replaced by a newer startFilter or by reset fails the identity check and is
        // dropped.
        if (job !== pending || job.cancelled) return false
        // Not finished yet: it stays pending, so the caller can compute further and retry.
        if (!job.done) return false
        // Cleared before merging, because recount, fullRebuild and trimHistory return early while
        // a job is pending.
        pending = null
        merge(job)
        return true
    }

    private fun merge(job: Refilter) {
        for (i in 0 until job.lineCount) {
            // The buffer may have trimmed or truncated during the job, so indices outside it are
            // skipped.
            val idx = job.first + i
            if (idx in firstLine..<endLine) {
                val slot = (idx - firstLine).toInt()
                // Only keep results for slots whose text is still the one evaluated.
                if (lines[slot] === job.texts[i]) matches[slot] = job.results[i]
            }
        }
        // Matches dropped under the old filter no longer count, which also allows prepending
        // again.
        droppedMatches = 0
        // Cursor reset so release rescans against the new matches; trimming runs last, after the
        // rebuild, and notifies.
        releaseCursor = firstLine; recount(); fullRebuild(); trimHistory()
    }

    // --- internals -------------------------------------------------------

    private fun inScope(i: Long): Boolean = scopeRange?.let { it.contains(i) } ?: true

    /**
     * Only transitions inside the scope change the count: a new in-scope match adds one, a lost
     * one subtracts one.
     */
    private fun adjustCount(i: Long, was: Boolean, now: Boolean) {
        if (was != now && inScope(i)) if (now) matchCount++ else matchCount--
    }

    private fun recount() {
        // Skipped while a job is pending; its merge recounts.
        if (pending != null) return // the merge recounts
        var c = 0
        val r = scopeRange
        // Counts non-null match slots whose absolute index lies in the scope range, or all of them
        // with no range.
        for (i in lines.indices) if (matches[i] != null && (r == null || (firstLine + i) in r)) c++
        matchCount = c
    }

    private fun recomputeScope(): Boolean {
        val r = when (val s = scope) {
            Scope.AllOutput -> null
            // A missing command resolves to an empty range, so the scope shows nothing rather than
            // everything.
            Scope.LastCommand -> commands.lastOrNull()?.let { rangeOf(it) } ?: LongRange.EMPTY
            is Scope.Command -> commands.find { it.id == s.id }?.let { rangeOf(it) } ?: LongRange.EMPTY
        }
        // LongRange equality treats all empty ranges as equal, so switching between two missing
        // commands reports no change.
        val changed = r != scopeRange
        scopeRange = r
        return changed
    }

    /**
     * A null endLine makes the range run to Long.MAX_VALUE - 1, covering later output.
     */
    private fun rangeOf(c: CommandInfo): LongRange =
        c.outputStartLine..<(c.endLine ?: Long.MAX_VALUE)

    /**
     * Enforces [historyLimit] and [memoryLimitBytes]: releases old text
     * first, then drops lines from the head while either limit is exceeded.
     * @return (rows dropped from the head, remaining row count).
     */
    private fun trimHistory(notify: Boolean = true): Pair<Int, Int> {
        // Releasing text is tried first, so lines are dropped from the head only if that is not
        // enough.
        if (heldBytes > memoryLimitBytes) {
            releaseOldText()
        }
        // Within both limits: nothing removed.
        if (lines.size <= historyLimit && heldBytes <= memoryLimitBytes) return 0 to rows.size
        // With firstLine 0, endLine 250_000 and a limit of 200_000, newFirst is 50_000.
        val newFirst = maxOf(firstLine, endLine - historyLimit)
        // Keeps dropping past newFirst while memory is over budget, but always keeps at least one
        // line.
        while (firstLine < newFirst || (heldBytes > memoryLimitBytes && lines.size > 1)) {
            val m = matches.removeFirst()
            removedText(lines.removeFirst())
            // A dropped match is counted in droppedMatches whether or not it was in scope;
            // matchCount drops only for in-scope ones.
            if (m != null) {
                droppedMatches++
                if (inScope(firstLine)) matchCount--
            }
            firstLine++
        }
        // Gap markers below the new start are discarded.
        if (gaps.isNotEmpty()) gaps.headSet(firstLine, false).clear()
        val firstKept = firstLine
        if (releaseCursor < firstKept) releaseCursor = firstKept
        var removed = 0
        // Removes rows for dropped lines plus any separator now leading the list.
        while (rows.isNotEmpty() && (rows.first().lineIndex < firstKept || rows.first() is SeparatorRow)) {
            rows.removeFirst(); removed++
        }
        // Callers passing notify = false fold the head count into their own change.
        if (notify && removed > 0) fire(RowsChange(removed, rows.size, rows.size, rows.size))
        return removed to rows.size
    }

    private fun removedText(t: String?) {
        heldBytes -= SLOT_COST
        // Every removed slot frees SLOT_COST; a text-bearing slot also frees its text, a null one
        // decrements releasedLines.
        if (t == null) releasedLines-- else heldBytes -= textCost(t)
    }

    /**
     * Releases the text of old lines that are neither matches nor within
     * context of one, until held bytes fall to 90% of the budget, so one
     * release covers many appends. The newest lines are never released.
     */
    private fun releaseOldText() {
        // Skipped while a job is pending; merge resets the cursor so the next trim rescans.
        if (pending != null) return
        // Integer arithmetic: a 32 MiB budget gives 33_554_432 / 10 * 9 = 30_198_987 bytes.
        val target = memoryLimitBytes / 10 * 9
        val context = contextLines
        // The newest MAX_CONTEXT + 1 lines are never scanned: with endLine 1000, stop is 979.
        val stop = endLine - MAX_CONTEXT - 1
        var i = maxOf(releaseCursor, firstLine)
        while (heldBytes > target && i < stop) {
            val slot = (i - firstLine).toInt()
            val t = lines[slot]
            // Matches and lines within contextLines of a match keep their text.
            if (t != null && matches[slot] == null && !nearMatch(slot, context)) {
                heldBytes -= textCost(t); lines[slot] = null; releasedLines++
            }
            i++
        }
        // The cursor passes kept lines too, so they are not rescanned until a merge, reset or
        // prepend moves it back.
        releaseCursor = i
    }

    /** Whether a match lies within [context] slots of [slot]. */
    private fun nearMatch(slot: Int, context: Int): Boolean {
        // The slot itself is not checked here; the caller already requires it to be a non-match.
        if (context == 0) return false
        // The window is clamped to the buffer's slots.
        val lo = maxOf(0, slot - context); val hi = minOf(lines.size - 1, slot + context)
        var k = lo
        while (k <= hi) { if (matches[k] != null) return true; k++ }
        return false
    }

    /** Rebuilds every row, with a forced notification. */
    private fun fullRebuild() {
        // Skipped while a job is pending; the merge rebuilds once.
        if (pending != null) return // the merge rebuilds once
        val old = rows.size
        rows.clear()
        rebuildFrom(firstLine, RowsChange(old, 0, 0, 0), force = true, alreadyCleared = true)
    }

    private fun rebuildFrom(changed: Long, head: RowsChange, force: Boolean = false, alreadyCleared: Boolean = false) {
        if (pending != null) return // the merge rebuilds once
        val c = contextLines
        // Rows from cut onward may show the changed line as context, so they are all dropped.
        val cut = changed - c
        val rowsBefore = rows.size
        // Drop the rows that the change may affect: everything from the
        // changed line minus context onwards.
        if (!alreadyCleared) while (rows.isNotEmpty() && rows.last().lineIndex >= cut) rows.removeLast()
        val kept = rows.size

        // Bounds of the held lines inside the scope; either is null when none are held.
        val hi = lastAvailableInScope()
        val lo = firstAvailableInScope()
        // Last line already shown, so windows never repeat a line; Long.MIN_VALUE means no rows
        // yet.
        var lastEmitted = rows.lastOrNull()?.lineIndex ?: Long.MIN_VALUE
        if (hi != null && lo != null) {
            // Scanning starts c lines before cut, since such a match can extend its window to cut:
            // c = 2 and changed = 50 give cut 48 and a scan from 46.
            var m = maxOf(cut - c, lo)
            while (m <= hi) {
                val slot = (m - firstLine).toInt()
                // A gap shows as one gap row per run while a filter is set.
                if (lines[slot] == null && m >= cut && m > lastEmitted && !filter.isEmpty() && gaps.contains(m)) {
                    if (rows.lastOrNull() !is GapRow) rows.addLast(GapRow(m))
                    lastEmitted = m
                }
                if (matches[slot] != null) {
                    // Clipped to the scope, to cut and past lastEmitted: with c = 2 and matches at
                    // 10 and 12, windows are 8..12 then 13..14, with no separator.
                    val ws = maxOf(m - c, lo, cut, if (lastEmitted == Long.MIN_VALUE) Long.MIN_VALUE else lastEmitted + 1)
                    val we = minOf(m + c, hi)
                    if (ws <= we) {
                        for (k in ws..we) {
                            val s = (k - firstLine).toInt()
                            val text = lines[s]
                            // Released text is skipped without a row.
                            if (text != null) {
                                // Non-contiguous context windows get a separator.
                                if (lastEmitted != Long.MIN_VALUE && k > lastEmitted + 1 && c > 0) rows.addLast(SeparatorRow(k))
                                val hl = matches[s]
                                // Context lines get an empty highlight list and isMatch false.
                                rows.addLast(LineRow(k, text, hl ?: emptyList(), hl != null))
                                lastEmitted = k
                            } else if (gaps.contains(k)) {
                                if (rows.lastOrNull() !is GapRow) rows.addLast(GapRow(k))
                                lastEmitted = k
                            }
                        }
                    }
                }
                m++
            }
        }
        // Reports head removals, the old size after them, the rows kept and the new size.
        val next = RowsChange(
            head.removedFromHead,
            if (alreadyCleared) head.oldSizeAfterHead else maxOf(rowsBefore, 0),
            kept,
            rows.size,
        )
        // Listeners hear only of real changes unless forced.
        if (force || next.removedFromHead > 0 || kept != rowsBefore || rows.size != kept) fire(next)
    }

    private fun firstAvailableInScope(): Long? {
        if (lines.isEmpty()) return null
        val r = scopeRange ?: return firstLine
        if (r.isEmpty()) return null
        val first = maxOf(r.first, firstLine)
        return if (first in firstLine..<endLine && first <= r.last) first else null
    }

    /**
     * For the same example this returns 199; a range ending below firstLine gives null.
     */
    private fun lastAvailableInScope(): Long? {
        if (lines.isEmpty()) return null
        val r = scopeRange ?: return endLine - 1
        if (r.isEmpty()) return null
        val last = minOf(r.last, endLine - 1)
        return if (last >= firstLine && last >= r.first) last else null
    }

    /**
     * Notifications go out synchronously, in registration order.
     */
    private fun fire(change: RowsChange) {
        // Iterate over a copy so listeners may add or remove listeners.
        for (l in listeners.toList()) l(change)
    }
}
