/*
 * Tests FilterEngine: it holds terminal lines by line number, filters them with a CompiledFilter,
 * and publishes result rows of matches, context lines, separators and gaps. Each engine built by
 * the engine helper gets a mirror list that is rebuilt from every RowsChange notification, with
 * each change's counts checked against the engine's snapshot. After every test the mirrors are
 * compared with their engines, which proves the notifications alone can keep a view current. The
 * tests cover context, scopes built from command ranges, gaps, history and memory limits,
 * prepending, truncation, and background refilters that must not lose newer lines.
 */
package com.quatebex.scrollgrep.core

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class FilterEngineTest {
    /**
     * Each engine is recorded with a reader for its mirror, so the AfterEach check can visit all
     * of them.
     */
    private val engines = ArrayList<Pair<FilterEngine, () -> List<Row>>>()

    private fun flt(vararg p: String) =
        (CompiledFilter.compile(p.map { PatternSpec(it) }) as FilterCompileResult.Ok).filter

    /** An engine whose RowsChange notifications are replayed on a mirror list, as a view would. */
    private fun engine(filter: String? = "x", context: Int = 0, history: Int = FilterEngine.DEFAULT_HISTORY_LIMIT,
                       memory: Long = FilterEngine.DEFAULT_MEMORY_LIMIT_BYTES): FilterEngine {
        val e = FilterEngine(history, memory)
        var mirror = listOf<Row>()
        // A change reports how many rows left the head, how many old rows followed them, the new
        // size, and how many leading rows stayed unchanged. The listener checks each against the
        // snapshot and then adopts the snapshot as the mirror.
        e.addRowsListener { c ->
            val after = mirror.drop(c.removedFromHead)
            assertEquals(c.oldSizeAfterHead, after.size, "oldSizeAfterHead")
            val now = e.rowsSnapshot()
            assertEquals(c.newSize, now.size, "newSize")
            // Rows counted as kept must be the very same objects, so a view can leave them in
            // place.
            for (i in 0 until c.keptBefore) assertSame(after[i], now[i], "kept row $i")
            mirror = now
        }
        engines += e to { mirror }
        // A null filter leaves the engine unfiltered. The default pattern x makes every line
        // containing x a match.
        if (filter != null) e.filter = flt(filter)
        e.contextLines = context
        return e
    }

    @AfterEach
    fun mirrorsFollowedEveryChange() {
        for ((e, mirror) in engines) assertEquals(e.rowsSnapshot(), mirror())
    }

    @Test
    fun `context windows, separators and incremental rebuilds`() {
        val e = engine(context = 1)
        e.setLines(0, listOf("a", "x1", "b", "c", "d", "x2", "e"))
        // With one context line, x1 brings in a and b, and x2 brings in d and e. Line c falls in
        // neither window, so a -- separator stands in its place.
        assertEquals(listOf("a", "x1", "b", "--", "d", "x2", "e"), e.resultText())
        assertEquals(listOf(Highlight(0, 1, 0)), (e.row(1) as LineRow).highlights)
        assertFalse((e.row(0) as LineRow).isMatch)
        assertEquals(4, e.rowOfLine(4))
        assertEquals(-1, e.rowOfLine(3))
        e.setLines(7, listOf("x3", "f", "g", "h", "x4"))
        e.setLines(7, listOf("x3", "f"))
        e.setLines(9, listOf("x9"))
        val all = listOf("a", "x1", "b", "c", "d", "x2", "e", "x3", "f", "x9", "h", "x4")
        val fresh = engine(context = 1).apply { setLines(0, all) }
        assertEquals(listOf("a", "x1", "b", "--", "d", "x2", "e", "x3", "f", "x9", "h", "x4"), e.resultText())
        assertEquals(fresh.resultText(), e.resultText())
        // The 5 matches are x1, x2, x3, x9 and x4.
        assertEquals(5, e.matchCount)
        // Lines that arrive past the end pad the gap with empty lines, which are context too.
        val jump = engine(context = 1).apply { setLines(0, listOf("a", "x1")); setLines(4, listOf("b")) }
        assertEquals(listOf("a", "x1", ""), jump.resultText())
        val gap = engine(context = 1).apply { setLines(0, listOf("a", "x1")); markGap(4) }
        assertEquals(listOf("a", "x1", "", GapRow.TEXT), gap.resultText())
        e.contextLines = 0
        assertEquals(listOf("x1", "x2", "x3", "x9", "x4"), e.resultText())
        e.contextLines = 2
        // Two context lines reach every line, so no separator remains.
        assertEquals(all, e.resultText())
        e.filter = flt()
        assertEquals(0, e.rowCount)
        assertEquals(0, e.matchCount)
    }

    @Test
    fun `scope ranges come from the commands`() {
        val e = engine(context = 1)
        e.setLines(0, listOf("x0", "a", "x2", "b", "x4"))
        // LastCommand shows nothing until commands are known.
        e.scope = Scope.LastCommand
        assertEquals(0, e.rowCount)
        e.commands = listOf(CommandInfo("a", "ls", null, 0, 0, 2), CommandInfo("b", "make", "/p", null, 2, null))
        assertEquals(listOf("x2", "b", "x4"), e.resultText())
        assertEquals(2, e.matchCount)
        e.setLines(5, listOf("x5"))
        assertEquals(3, e.matchCount)
        e.scope = Scope.Command("a")
        assertEquals(listOf("x0", "a"), e.resultText())
        assertEquals(1, e.matchCount)
        e.scope = Scope.Command("gone")
        assertEquals(0, e.rowCount)
        assertEquals(0, e.matchCount)
        e.scope = Scope.LastCommand
        e.commands = e.commands + CommandInfo("c", "git", null, null, 5, null)
        assertEquals(listOf("x5"), e.resultText())
        assertEquals("b", e.commandForLine(4)?.id)
        assertNull(e.commandForLine(-1))
        e.scope = Scope.AllOutput
        // All output counts x0, x2, x4 and x5.
        assertEquals(4, e.matchCount)
    }

    @Test
    fun `gaps show as one row, count in scope and clear when filled`() {
        val e = engine()
        e.setLines(0, listOf("x0", "a"))
        e.markGap(4)
        e.markGap(1)
        assertEquals(listOf("x0", GapRow.TEXT), e.resultText())
        assertEquals("", e.lineText(2))
        assertNull(e.lineText(4))
        assertEquals(5, e.endLine)
        assertEquals(1, e.gapCount)
        assertEquals(1, e.releasedLines)
        e.markGap(5)
        e.setLines(6, listOf("x6"))
        // The gaps at 4 and 5 sit next to each other and show as one gap row, but each counts in
        // gapCount.
        assertEquals(listOf("x0", GapRow.TEXT, "x6"), e.resultText())
        assertEquals(2, e.gapCount)
        e.commands = listOf(CommandInfo("c", "ls", null, null, 5, 7))
        e.scope = Scope.LastCommand
        // The command starts at 5, so only that gap is in LastCommand's scope.
        assertEquals(1, e.gapCount)
        e.scope = Scope.AllOutput
        e.setLines(4, listOf("filled", "x5"))
        assertEquals(listOf("x0", "x5", "x6"), e.resultText())
        assertEquals(0, e.gapCount)
        assertEquals(0, e.releasedLines)
        val unfiltered = engine(filter = null).apply { setLines(0, listOf("a")); markGap(1) }
        // Without a filter no rows are built, not even for a gap.
        assertEquals(0, unfiltered.rowCount)
    }

    @Test
    fun `history limit drops head lines and refuses to prepend past a dropped match`() {
        val e = engine(history = 5)
        e.setLines(0, listOf("x0", "a", "x2", "b", "c", "d", "x6", "e"))
        assertEquals(3, e.firstLine)
        assertEquals(2, e.droppedMatches)
        assertEquals(1, e.matchCount)
        assertEquals(listOf("x6"), e.resultText())
        e.setLines(1, listOf("x1", "x2", "B"))
        assertEquals(3, e.firstLine)
        assertEquals("B", e.lineText(3))
        e.setLines(7, listOf("x7", "f"))
        assertEquals(4, e.firstLine)
        e.commands = listOf(CommandInfo("c", "make", null, null, 7, null))
        e.scope = Scope.LastCommand
        assertEquals(1, e.matchCount)
        e.historyLimit = 2
        assertEquals(7, e.firstLine)
        assertEquals(3, e.droppedMatches)
        assertEquals(1, e.matchCount)
        assertEquals(listOf("x7"), e.resultText())
    }

    @Test
    fun `memory limit releases old text before dropping lines`() {
        assertEquals(48, FilterEngine.textCost("abc"))
        assertEquals(56, FilterEngine.textCost("ab中de"))
        val e = engine(filter = "hit", context = 1, memory = 5000)
        e.setLines(0, List(100) { if (it == 10) "hit" else "line $it" })
        assertEquals(0, e.firstLine)
        assertNull(e.lineText(0))
        assertEquals(listOf("line 9", "hit", "line 11"), (9L..11L).map { e.lineText(it) })
        assertEquals("line 78", e.lineText(78))
        assertTrue(e.releasedLines in 30..78)
        assertTrue(e.heldBytes <= 5000)
        assertEquals(listOf("line 9", "hit", "line 11"), e.resultText())
        e.memoryLimitBytes = 2000
        assertTrue(e.firstLine > 10)
        assertTrue(e.heldBytes <= 2000)
        assertEquals("line 99", e.lineText(99))
        assertEquals(1, e.droppedMatches)
        assertEquals(0, e.matchCount)
        assertEquals(0, e.rowCount)
    }

    @Test
    fun `earlier lines are prepended only when the batch reaches the start`() {
        val e = engine(context = 1)
        e.setLines(10, listOf("a", "x11"))
        assertEquals(10, e.firstLine)
        e.setLines(2, listOf("x2"))
        assertEquals(10, e.firstLine)
        e.setLines(7, listOf("x7", "b", "c"))
        assertEquals(7, e.firstLine)
        assertEquals(listOf("x7", "b", "--", "a", "x11"), e.resultText())
        assertEquals(2, e.matchCount)
        e.setLines(5, listOf("d", "e", "x7", "b", "c", "A"))
        assertEquals(5, e.firstLine)
        assertEquals(listOf("e", "x7", "b", "--", "A", "x11"), e.resultText())
    }

    @Test
    fun `truncate drops lines, matches and gaps from the cut`() {
        val e = engine(context = 1)
        e.setLines(0, listOf("x0", "a", "x2", "b", "x4"))
        e.markGap(6)
        e.truncateFrom(3)
        assertEquals(3, e.endLine)
        assertEquals(listOf("x0", "a", "x2"), e.resultText())
        assertEquals(2, e.matchCount)
        assertEquals(0, e.gapCount)
        assertEquals(0, e.releasedLines)
        e.setLines(3, listOf("x3"))
        assertEquals(listOf("x0", "a", "x2", "x3"), e.resultText())
        e.truncateFrom(-1)
        // A negative cut empties the engine.
        assertEquals(0, e.endLine)
        assertEquals(0, e.rowCount)
        assertEquals(0, e.matchCount)
    }

    @Test
    fun `a refilter finished after new lines arrived keeps the newer results`() {
        val e = engine(filter = null)
        e.setLines(0, List(600) { "n$it" })
        val job = e.startFilter(flt("n5"), 0)!!
        assertTrue(e.isFiltering)
        e.setLines(600, listOf("n5 new"))
        e.setLines(5, listOf("changed"))
        assertEquals(0, e.rowCount)
        // A job whose compute has not run cannot finish.
        assertFalse(e.finishFilter(job))
        assertTrue(job.compute())
        assertTrue(e.finishFilter(job))
        assertFalse(e.isFiltering)
        assertEquals(111, e.matchCount)
        assertFalse("changed" in e.matchedLines())
        assertEquals(listOf("n50", "n5 new"), e.matchedLines().let { listOf(it.first(), it.last()) })

        val old = e.startFilter(flt("n1"), 0)!!
        val newer = e.startFilter(flt("n2"), 0)!!
        old.compute(); newer.compute()
        // Only the most recently started job may finish, so the older one is refused even after
        // compute.
        assertFalse(e.finishFilter(old))
        assertTrue(e.finishFilter(newer))
        assertEquals("n2", e.matchedLines().first())
        val dropped = e.startFilter(flt("n3"), 0)!!
        e.reset(0, listOf("n3"))
        assertFalse(dropped.compute())
        // reset replaces every line, so a job started before it computes false and cannot finish.
        assertFalse(e.finishFilter(dropped))
        // The reset line shows under n3, so the filter passed to startFilter is in force even
        // though its job was dropped.
        assertEquals(listOf("n3"), e.resultText())
    }
}
