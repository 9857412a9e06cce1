/*
 * Places three components: the label and combo sit on one line, and the context sits either on the
 * same line or wrapped below. The layout ignores add and remove calls because it works only with
 * the components passed to its constructor. Both sizing and placement first call fitHint, so the
 * context's measured width reflects whether contextHint is visible. sameLine then chooses between
 * one line and two. Both methods hold the parent's tree lock while they read preferred sizes and
 * change the hint's visibility.
 */
package com.quatebex.scrollgrep.ui

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager

/**
 * Lays out the scope row as `label | combo | context`: label and combo on the first
 * line, the context on its own line only when it no longer fits alongside them.
 *
 * The combo is the only flexible part (it absorbs leftover width). But it keeps a
 * minimum width ([minCombo]): when there isn't room to give it that, rather than
 * squeezing the combo narrower, the context wraps below onto its own line.
 */
class ScopeRowLayout(
    private val label: Component,
    private val combo: Component,
    private val context: Component,
    private val contextHint: Component,
    private val gap: Int,
    private val minCombo: Int,
) : LayoutManager {

    override fun addLayoutComponent(name: String?, comp: Component?) {}
    override fun removeLayoutComponent(comp: Component?) {}
    /**
     * The minimum size is a fixed 1x1, so the parent can be shrunk as far as needed.
     */
    override fun minimumLayoutSize(parent: Container): Dimension = Dimension(1, 1)

    // Whether the context fits on the label/combo line given [w] of usable width,
    // i.e. the combo keeps its minimum width.
    private fun sameLine(w: Int): Boolean =
        label.preferredSize.width + gap + minCombo + gap + context.preferredSize.width <= w

    // Show the hint, then hide it again if the context is still wider than [w].
    private fun fitHint(w: Int) {
        // Makes the hint visible and reads the context's preferred width. If that width exceeds w,
        // the hint is hidden again. Calling this again with a wider w can bring the hint back.
        contextHint.isVisible = true
        if (context.preferredSize.width > w) contextHint.isVisible = false
    }

    override fun preferredLayoutSize(parent: Container): Dimension = synchronized(parent.treeLock) {
        val insets = parent.insets
        // Before the parent has a width, 10000 is assumed, so the first measurement treats
        // everything as fitting on one line.
        val cw = if (parent.width == 0) 10000 else parent.width
        val w = cw - insets.left - insets.right
        fitHint(w)

        // The first line's height includes the context only when the context sits on that line.
        val h1 = maxOf(label.preferredSize.height, combo.preferredSize.height,
            if (sameLine(w)) context.preferredSize.height else 0)
        val height = if (sameLine(w)) h1 else h1 + gap + context.preferredSize.height

        // Preferred width is the parent's width (not label+gap+combo+gap+context).
        Dimension(cw, height + insets.top + insets.bottom)
    }

    override fun layoutContainer(parent: Container) = synchronized(parent.treeLock) {
        val insets = parent.insets
        val w = parent.width - insets.left - insets.right
        fitHint(w)
        val labelW = label.preferredSize.width
        val contextW = context.preferredSize.width
        val h1 = maxOf(label.preferredSize.height, combo.preferredSize.height,
            if (sameLine(w)) context.preferredSize.height else 0)

        var y = insets.top
        label.setBounds(insets.left, y + (h1 - label.preferredSize.height) / 2,
            labelW, label.preferredSize.height)

        if (sameLine(w)) {
            // With w = 600, label 60, gap 8 and context 200, the row fits (60 + 8 + 150 + 8 + 200
            // = 426 ≤ 600). The combo then gets 600 - 60 - 16 - 200 = 324 px and the context is
            // right-aligned.
            val comboW = w - labelW - gap - gap - contextW
            combo.setBounds(insets.left + labelW + gap, y + (h1 - combo.preferredSize.height) / 2,
                comboW, combo.preferredSize.height)
            context.setBounds(insets.left + w - contextW, y + (h1 - context.preferredSize.height) / 2,
                contextW, context.preferredSize.height)
        } else {
            // Once the context wraps, the combo takes all the width after the label, clamped to at
            // least 1.
            combo.setBounds(insets.left + labelW + gap, y + (h1 - combo.preferredSize.height) / 2,
                maxOf(w - labelW - gap, 1), combo.preferredSize.height)
            y += h1 + gap
            // The wrapped context starts at the left inset and is clipped to the usable width.
            context.setBounds(insets.left, y, minOf(contextW, w), context.preferredSize.height)
        }
    }

    companion object {
        // Below this the combo no longer has room to be usable, so wrap instead.
        const val MIN_COMBO = 150
    }
}
