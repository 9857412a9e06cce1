/*
 * Packs a container's visible children left to right into rows, starting a new row when the next
 * child would overflow the width inside the insets. Sizing and layout share one row-splitting
 * pass, so the preferred size matches where components are actually placed; the minimum size runs
 * the same pass with minimum sizes. When sizing a container that has not been given a width yet,
 * rows are unbounded and stay on one line. All measuring and placing happens under the AWT tree
 * lock.
 */
package com.quatebex.scrollgrep.ui

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout

/**
 * A [FlowLayout] that wraps its components onto a new line when they don't fit the horizontal space
 * (a pure [FlowLayout] keeps growing the preferred width as components are added, never wrapping in
 * its calculated size).
 */
class WrapLayout(
    align: Int = LEFT,
    hgap: Int = 0,
    vgap: Int = 0,
) : FlowLayout(align, hgap, vgap) {
    override fun preferredLayoutSize(target: Container): Dimension = size(target, preferred = true)

    override fun minimumLayoutSize(target: Container): Dimension = size(target, preferred = false)

    /**
     * Splits the container's visible components into rows, starting a new row whenever the next component
     * would push a non-empty row past [maxWidth].
     */
    private fun rows(target: Container, preferred: Boolean, maxWidth: Int): List<List<Pair<Component, Dimension>>> {
        val result = mutableListOf<List<Pair<Component, Dimension>>>()
        var currentRow = mutableListOf<Pair<Component, Dimension>>()
        var currentWidth = 0
        for (component in target.components) {
            if (!component.isVisible) continue
            val size = if (preferred) component.preferredSize else component.minimumSize
            // The currentWidth > 0 check keeps a component wider than maxWidth on its own row
            // instead of emitting an empty row; e.g. maxWidth 100, hgap 5, widths 60 then 40: 60 +
            // 5 + 40 = 105 > 100, so 40 starts a new row.
            if (currentWidth > 0 && currentWidth + hgap + size.width > maxWidth) {
                result += currentRow
                currentRow = mutableListOf()
                currentWidth = 0
            }
            // The gap is counted only between components, so widths 60 and 30 with hgap 5 make a
            // 95-wide row.
            currentWidth += (if (currentWidth > 0) hgap else 0) + size.width
            currentRow += component to size
        }
        // The last row is always appended, so a container with no visible components gives one
        // empty row of zero height.
        result += currentRow
        return result
    }

    private fun size(target: Container, preferred: Boolean): Dimension =
        synchronized(target.treeLock) {
            val insets = target.insets
            // An unsized container places no limit on the row width.
            val maxWidth = (if (target.width == 0) Int.MAX_VALUE else target.width) - insets.left - insets.right
            var totalWidth = 0
            var totalHeight = 0
            for (row in rows(target, preferred, maxWidth)) {
                // The widest row sets the width, and maxOf stops an empty row from counting a
                // negative gap.
                totalWidth = maxOf(totalWidth, row.sumOf { it.second.width } + hgap * maxOf(row.size - 1, 0))
                totalHeight += (if (totalHeight > 0) vgap else 0) + (row.maxOfOrNull { it.second.height } ?: 0)
            }
            Dimension(totalWidth + insets.left + insets.right, totalHeight + insets.top + insets.bottom)
        }

    override fun layoutContainer(target: Container) {
        synchronized(target.treeLock) {
            val insets = target.insets
            // Layout uses the real width, so a zero-width container puts every component on its
            // own row.
            val maxWidth = target.width - insets.left - insets.right
            var y = insets.top
            for (row in rows(target, preferred = true, maxWidth)) {
                val rowHeight = row.maxOfOrNull { it.second.height } ?: 0
                var x = insets.left
                for ((component, size) in row) {
                    // Each component is centred vertically in its row; a 20-high row and a 14-high
                    // component give an offset of 3.
                    component.setBounds(x, y + (rowHeight - size.height) / 2, size.width, size.height)
                    x += size.width + hgap
                }
                y += rowHeight + vgap
            }
        }
    }
}
