/*
 * Stacks the controls in a transparent, scrollable panel and reports where each visible row ends,
 * so scrolling can stop on row boundaries. rowEdges walks the component tree under the AWT tree
 * lock and descends into any child that also uses ColumnLayout, so rows of nested sections count
 * as separate rows. getScrollableUnitIncrement turns those edges into the distance to the next or
 * previous boundary. FadingScrollPane reads the same edges to decide whether a row is cut at the
 * viewport edge.
 */
package com.quatebex.scrollgrep.ui

import java.awt.Container
import java.awt.Dimension
import java.awt.Rectangle
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JViewport
import javax.swing.Scrollable
import javax.swing.SwingConstants

/**
 * Top-docked controls laid out by a [ColumnLayout]. getScrollableTracksViewportWidth
 * makes it fill the viewport width.
 */
class ControlsView : JPanel(ColumnLayout()), Scrollable {
    init {
        isOpaque = false
    }

    /**
     * y-offsets (content coords) of row boundaries inside the visible rows, recursive:
     * nested ColumnLayout sections contribute their own rows. Used for
     * unit-increment scrolling and row-aware fade band detection.
     */
    fun rowEdges(): List<Int> = synchronized(treeLock) { edgesOf(this, 0, mutableListOf()) }

    // Heights are computed from the viewport width (or the container's own width when
    // not inside a viewport), minus insets.
    private fun edgesOf(container: Container, top: Int, out: MutableList<Int>): List<Int> {
        // Measure against the viewport when there is one, because this panel tracks the viewport
        // width. The result is clamped to at least 1, so a panel that has not been laid out yet
        // still gets a height.
        val vp = container.parent as? JViewport
        val w = Math.max(
            (vp?.width ?: container.width) - container.insets.left - container.insets.right,
            1
        )
        var y = top + container.insets.top
        for (c in container.components) {
            if (!c.isVisible) continue
            // A hideWhenEmpty section with no visible children takes no space; skip it.
            if (c is JComponent &&
                c.getClientProperty(ColumnLayout.HIDE_WHEN_EMPTY) == true &&
                c.components.none { it.isVisible }
            ) continue
            val h = ColumnLayout.heightAt(c, w)
            // A nested ColumnLayout section adds the edges of its own rows, starting at the
            // current y, in place of a single bottom edge.
            if (c is Container && c.layout is ColumnLayout) {
                edgesOf(c, y, out)
            } else {
                out.add(y + h)
            }
            y += h
        }
        // Only the outermost call adds the final edge and the bottom inset, so nested sections
        // never add a closing edge of their own.
        if (container === this) out.add(y + insets.bottom)
        return out
    }

    override fun getPreferredScrollableViewportSize(): Dimension = preferredSize

    override fun getScrollableUnitIncrement(r: Rectangle, orientation: Int, direction: Int): Int {
        if (orientation != SwingConstants.VERTICAL) return 16
        // With edges [0, 30, 60, 95] and r.y = 40, scrolling down returns 60 - 40 = 20 and
        // scrolling up returns 40 - 30 = 10. When no edge lies beyond r.y, the step falls back to
        // 16.
        val edges = listOf(0) + rowEdges()
        return if (direction > 0) {
            (edges.firstOrNull { it > r.y } ?: return 16) - r.y
        } else {
            r.y - (edges.lastOrNull { it < r.y } ?: return 16)
        }
    }

    /**
     * A page step keeps 16 px of overlap: a 200 px view scrolls 184, and views shorter than 32 px
     * still scroll 16.
     */
    override fun getScrollableBlockIncrement(r: Rectangle, orientation: Int, direction: Int): Int =
        if (orientation == SwingConstants.VERTICAL) maxOf(r.height - 16, 16) else r.width

    // Fill the viewport width.
    override fun getScrollableTracksViewportWidth(): Boolean = true

    // Grow vertically when bigger than the viewport, so the scroll pane scrolls
    // instead of squeezing the rows.
    override fun getScrollableTracksViewportHeight(): Boolean = false
}
