/*
 * Reports a preferred size whose height fits the label's HTML text wrapped to the label's current
 * width.
 */
package com.quatebex.scrollgrep.ui

import com.intellij.ui.components.JBLabel
import java.awt.Dimension
import javax.swing.text.View

/**
 * A JBLabel whose preferred height grows to fit wrapped HTML text instead of
 * displaying a single line.
 */
open class WrapLabel : JBLabel() {
    override fun getPreferredSize(): Dimension {
        val pref = super.getPreferredSize()
        // Measures a one-line label in the same font and uses its height as a floor, so short or
        // empty text never collapses the row.
        val singleHeight = JBLabel("X").apply { font = this@WrapLabel.font }.preferredSize.height
        val client = getClientProperty("html")
        // Wrapping applies only when Swing has attached an HTML View and the label has a width.
        // The view is resized to the usable width and its vertical span is read, and the preferred
        // width is capped at the current width.
        if (client is View && width > 0) {
            val usable = width - insets.left - insets.right
            client.setSize(usable.toFloat(), 0f)
            val wrappedHeight =
                Math.ceil(client.getPreferredSpan(View.Y_AXIS).toDouble()).toInt() +
                insets.top + insets.bottom
            return Dimension(
                minOf(pref.width, width),
                maxOf(wrappedHeight, singleHeight),
            )
        }
        return Dimension(pref.width, maxOf(pref.height, singleHeight))
    }
}
