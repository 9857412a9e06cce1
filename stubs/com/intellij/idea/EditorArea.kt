/* Stand-in for the IDE's editor area (see README): a project service that shows a file read-only at a
 * line and column in the launcher's window, and records the last navigation (tests read it). */
package com.intellij.idea

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.text.DefaultHighlighter

@Service(Service.Level.PROJECT)
class EditorArea {
    @Volatile var lastFile: VirtualFile? = null
        private set
    @Volatile var lastLine: Int = -1
        private set
    @Volatile var lastColumn: Int = -1
        private set

    private val title = JLabel("No file open")
    private val area = JTextArea().apply {
        isEditable = false
        font = Font(Font.MONOSPACED, Font.PLAIN, 13)
    }
    private val lines = JTextArea("1").apply {
        isEditable = false
        isFocusable = false
        font = area.font
        background = Color(0xEEEEEE)
    }

    /** The editor's Swing component, once the launcher has made one; null without a window. */
    var component: JComponent? = null
        private set

    /** Called by the launcher: from now on navigation also shows the file. */
    fun createComponent(): JComponent = component ?: JPanel(BorderLayout()).also { panel ->
        title.border = javax.swing.BorderFactory.createEmptyBorder(2, 6, 2, 6)
        panel.add(title, BorderLayout.NORTH)
        panel.add(JScrollPane(area).apply { setRowHeaderView(lines) }, BorderLayout.CENTER)
        component = panel
    }

    /** Records the navigation and, when the window exists, shows [file] with the caret at [line]:[column] (0-based). */
    fun open(file: VirtualFile, line: Int, column: Int, requestFocus: Boolean) {
        lastFile = file
        lastLine = line
        lastColumn = column
        if (component == null) return
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater { show(file, line, column, requestFocus) }
        } else {
            show(file, line, column, requestFocus)
        }
    }

    private fun show(file: VirtualFile, line: Int, column: Int, requestFocus: Boolean) {
        val body = try {
            file.inputStream.use { String(it.readAllBytes(), file.charset) }
        } catch (e: Exception) {
            "Cannot read ${file.path}: $e"
        }
        area.text = body
        lines.text = (1..area.lineCount).joinToString("\n")
        val row = line.coerceIn(0, area.lineCount - 1)
        val start = area.getLineStartOffset(row)
        val end = area.getLineEndOffset(row)
        val lineLength = area.document.getText(start, end - start).trimEnd('\n', '\r').length
        val offset = start + column.coerceIn(0, lineLength)
        title.text = "${file.path}  (line ${row + 1}, column ${offset - start + 1})"
        area.highlighter.removeAllHighlights()
        area.highlighter.addHighlight(start, end, DefaultHighlighter.DefaultHighlightPainter(Color(0xFFF3B0)))
        area.caretPosition = offset
        area.caret.isVisible = true
        if (requestFocus) area.requestFocusInWindow()
        SwingUtilities.invokeLater {
            area.modelToView2D(offset)?.bounds?.let { r ->
                r.grow(0, area.visibleRect.height / 3)
                area.scrollRectToVisible(r)
            }
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): EditorArea = project.getService(EditorArea::class.java)
    }
}
