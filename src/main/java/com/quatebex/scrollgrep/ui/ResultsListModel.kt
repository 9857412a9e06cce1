/*
 * Exposes the rows of a FilterEngine as a Swing list model. It keeps its own count of reported
 * rows, so every change the engine reports becomes matching interval events. It also tracks the
 * longest row text seen, which only grows until the engine is replaced.
 */
package com.quatebex.scrollgrep.ui

import com.quatebex.scrollgrep.core.FilterEngine
import com.quatebex.scrollgrep.core.Row
import com.quatebex.scrollgrep.core.RowsChange
import javax.swing.AbstractListModel

class ResultsListModel : AbstractListModel<Row>() {
    private var engine: FilterEngine? = null

    // Rows currently reported to the list.
    private var shown = 0

    fun getEngine(): FilterEngine? = engine

    private val listener: (RowsChange) -> Unit = { change -> apply(change) }

    var maxChars = 0
        private set

    /**
     * The old engine is detached and its rows reported removed before the new engine's rows are
     * counted and announced. The count is reset to 0 first, so getSize matches each event.
     */
    fun setEngine(e: FilterEngine?) {
        engine?.removeRowsListener(listener)
        val old = shown
        engine = e
        shown = 0
        if (old > 0) fireIntervalRemoved(this, 0, old - 1)
        maxChars = 0
        if (e != null) {
            e.addRowsListener(listener)
        }
        val n = e?.rowCount ?: 0
        shown = n
        for (i in 0 until n) maxChars = maxOf(maxChars, e!!.row(i).toString().length)
        if (n > 0) fireIntervalAdded(this, 0, n - 1)
    }

    /**
     * Changes are applied in order: rows dropped from the head, then truncation to keptBefore,
     * then growth or shrinkage to rowCount. For example, with 10 rows shown, removedFromHead 2 and
     * keptBefore 5, rows 5..7 are removed; then rowCount 9 adds rows 5..8.
     */
    private fun apply(c: RowsChange) {
        val e = engine ?: return
        if (c.removedFromHead > 0) {
            shown -= c.removedFromHead
            fireIntervalRemoved(this, 0, c.removedFromHead - 1)
        }
        if (shown > c.keptBefore) {
            val oldSize = shown
            shown = c.keptBefore
            fireIntervalRemoved(this, c.keptBefore, oldSize - 1)
        }
        val n = e.rowCount
        if (n > shown) {
            val from = shown
            for (i in from until n) {
                maxChars = maxOf(maxChars, e.row(i).toString().length)
            }
            shown = n
            fireIntervalAdded(this, from, n - 1)
        } else if (n < shown) {
            val oldSize = shown
            shown = n
            fireIntervalRemoved(this, n, oldSize - 1)
        }
    }

    override fun getSize(): Int = shown

    override fun getElementAt(index: Int): Row = engine!!.row(index)
}
