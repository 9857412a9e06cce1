/*
 * Drives LineStream against a scripted OutputView and records what a LineSink receives. Each test
 * swaps the view's line list and then calls changed with the first view line that may differ. The
 * recording sink keeps one map from stream index to text: linesChanged overwrites entries, removal
 * and restatement clear from an index on, and a gap writes "GAP". Together the tests show that the
 * view's last line is held back, that a shrunk view removes lines, and that a replaced view is
 * re-anchored by matching its old tail. Where nothing matches, numbering restarts at the frontier,
 * with a gap marker when output may be skipped.
 */
package com.quatebex.scrollgrep.core

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class LineStreamTest {
    private class View(var lines: List<String>, override val canSkipOutput: Boolean = false) : OutputView {
        override val firstLine = 0L
        override val lastLine get() = lines.size - 1L
        override fun text(line: Long) = lines[line.toInt()]
        override val screenRows: Int? = 4
        override val screenColumns: Int? = 80
    }

    /** Keeps the stream as a sink sees it: line index to text, "GAP" at gap markers. */
    private class Sink : LineSink {
        val lines = sortedMapOf<Long, String>()
        val events = ArrayList<String>()
        var batches = 0
        override fun linesChanged(start: Long, texts: List<String>) {
            batches++
            texts.forEachIndexed { i, t -> lines[start + i] = t }
        }
        override fun linesRemoved(from: Long) { lines.tailMap(from).clear(); events += "removed $from" }
        override fun linesRestated(from: Long) { lines.tailMap(from).clear(); events += "restated $from" }
        override fun gap(at: Long) { lines[at] = "GAP"; events += "gap $at" }
    }

    private fun l(range: IntRange) = range.map { "l$it" }
    private fun numbered(range: IntRange) = range.associate { it.toLong() to "l$it" }

    private fun started(view: View): Pair<LineStream, Sink> {
        val s = LineStream(view)
        val k = Sink()
        s.addSink(k)
        s.readAll(k)
        return s to k
    }

    @Test
    fun `delivery holds back the last line, updates changed lines and replays to a late sink`() {
        val v = View(listOf("a", "b", "c"))
        val (s, k) = started(v)
        // The view's last line, c, is held back and arrives only once a later line exists.
        assertEquals(mapOf(0L to "a", 1L to "b"), k.lines)
        v.lines = listOf("a", "b", "c", "d")
        s.changed(2)
        v.lines = listOf("a", "B", "c", "d", "e")
        s.changed(1)
        assertEquals(mapOf(0L to "a", 1L to "B", 2L to "c", 3L to "d"), k.lines)
        assertEquals(4, s.end)
        val late = Sink()
        s.addSink(late)
        s.readAll(late)
        assertEquals(k.lines, late.lines)
        assertEquals(3, k.batches)
        s.removeSink(late)
        v.lines = listOf("a", "B", "c", "d", "e", "f")
        s.changed(5)
        assertEquals("e", k.lines[4L])
        assertNull(late.lines[4L])
    }

    @Test
    fun `lines lost at the view's end are removed`() {
        val v = View(listOf("a", "b", "c", "d"))
        val (s, k) = started(v)
        v.lines = listOf("a", "b")
        s.changed(1)
        // The view shrank to a,b, so the sink is told that lines from 1 on are gone. b is held
        // back as the new last line, so end drops to 1.
        assertEquals(listOf("removed 1"), k.events)
        assertEquals(mapOf(0L to "a"), k.lines)
        assertEquals(1, s.end)
        v.lines = listOf("a", "x", "y")
        s.changed(1)
        assertEquals(mapOf(0L to "a", 1L to "x"), k.lines)
    }

    @Test
    fun `a replaced view is found again by its tail, after waiting out a blank screen`() {
        val v = View(l(0..19))
        val (s, k) = started(v)
        v.lines = listOf("")
        s.changed(0)
        // A view cleared to one blank line changes nothing yet.
        assertEquals(numbered(0..18), k.lines)
        v.lines = l(5..25)
        s.changed(3)
        assertEquals(5, s.base)
        assertEquals(5, s.toStream(0))
        assertEquals(numbered(0..24), k.lines)
        assertEquals(emptyList<String>(), k.events)
        assertEquals(25, s.end)
    }

    @Test
    fun `an unmatched replacement starts over at the frontier`() {
        val v = View(l(0..19))
        val (s, k) = started(v)
        v.lines = listOf("x", "y", "z")
        s.changed(0)
        assertEquals(listOf("removed 0"), k.events)
        // Nothing in x,y,z matches, so the sink drops everything it had. The new lines are
        // numbered on from the frontier 19, where the held-back l19 would have gone.
        assertEquals(mapOf(19L to "x", 20L to "y"), k.lines)
        assertEquals(21, s.end)
        // Where output may be skipped, a small window still starts over.
        val w = View(l(0..19), canSkipOutput = true)
        val (t, q) = started(w)
        w.lines = listOf("x", "", "")
        t.changed(0)
        assertEquals(mapOf(19L to "x", 20L to ""), q.lines)
        assertEquals(0, t.gapCount)
    }

    @Test
    fun `an unmatched large replacement leaves a gap marker, and the old tail is still found`() {
        val v = View(l(0..9), canSkipOutput = true)
        val (s, k) = started(v)
        v.lines = listOf("p", "q", "r", "s")
        s.changed(0)
        assertEquals(listOf("gap 9"), k.events)
        assertEquals(1, s.gapCount)
        // With canSkipOutput and four unmatched lines, the old lines stay, a gap marker takes
        // index 9 and the new lines follow from 10. s is held back, so end is 13.
        assertEquals(numbered(0..8) + mapOf(9L to "GAP", 10L to "p", 11L to "q", 12L to "r"), k.lines)
        assertEquals(13, s.end)
        // A view reaching back before the segment after the gap is restated from that segment's start.
        v.lines = listOf("o", "p", "q", "r", "s")
        s.changed(0)
        assertEquals(listOf("gap 9", "restated 10"), k.events)
        assertEquals(mapOf(10L to "o", 11L to "p", 12L to "q", 13L to "r"), k.lines.tailMap(10L))
        assertEquals(10, s.base)
        // The view shows the old output and then other lines: the older segment's tail is found,
        // and what followed it is restated.
        v.lines = l(0..8) + listOf("t", "u")
        s.changed(0)
        assertEquals(listOf("gap 9", "restated 10", "restated 9"), k.events)
        assertEquals(numbered(0..8) + mapOf(9L to "t"), k.lines)
        assertEquals(0, s.base)
    }

    @Test
    fun `a replaced view that matches an older and the newest tail continues the newest`() {
        val v = View(listOf("a", "b", "c"), canSkipOutput = true)
        val (s, k) = started(v)
        v.lines = listOf("p", "q", "r", "s")
        s.changed(0)
        v.lines = listOf("p", "q", "r", "c", "d", "a", "b", "x")
        s.changed(3)
        // Repeated output: "a", "b" ends both segments' tails.
        v.lines = listOf("p", "q", "r", "c", "d", "a", "b", "x", "y")
        s.changed(0)
        // The stream stays on the newest segment: base remains 3, nothing is restated, and x, no
        // longer last, arrives at index 10.
        assertEquals(listOf("gap 2"), k.events)
        assertEquals(3, s.base)
        assertEquals(mapOf(0L to "a", 1L to "b", 2L to "GAP") + listOf("p", "q", "r", "c", "d", "a", "b", "x")
            .mapIndexed { i, t -> 3L + i to t }.toMap(), k.lines)
    }
}
