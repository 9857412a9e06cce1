/*
 * Shows read-only, word-wrapped text in the label font that grows in height to fit every wrapped
 * line instead of scrolling.
 */
package com.quatebex.scrollgrep.ui

import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.UIUtil
import java.awt.Dimension
import java.awt.Rectangle
import javax.swing.JTextArea
import javax.swing.text.DefaultCaret

/**
 * A read-only [JTextArea] that wraps its text (word by word) to the available width and grows in height
 * to show every line in full.
 */
class WrapText : JTextArea() {
    init {
        isEditable = false
        isFocusable = false
        lineWrap = true
        wrapStyleWord = true
        isOpaque = false
        border = null
        font = UIUtil.getLabelFont()
        (caret as? DefaultCaret)?.updatePolicy = DefaultCaret.NEVER_UPDATE
    }

    // A text area scrolls its caret into view by default; this one never scrolls an enclosing scroll pane.
    override fun scrollRectToVisible(aRect: Rectangle?) {}

    // Never wider than the current width, and at least one label line tall.
    override fun getPreferredSize(): Dimension {
        val ideal = super.getPreferredSize()
        // A one-line label in this area's font gives the minimum height, so even empty text keeps
        // one line.
        val oneLineHeight = JBLabel("X").apply { font = this@WrapText.font }.preferredSize.height
        // Capping at the current width makes the text wrap to the space it has; before it is
        // sized, width 0 falls back to the unwrapped width.
        return Dimension(if (width > 0) minOf(ideal.width, width) else ideal.width, maxOf(ideal.height, oneLineHeight))
    }
}
