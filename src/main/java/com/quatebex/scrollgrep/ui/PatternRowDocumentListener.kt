/*
 * Runs the panel's scheduleApply on every insert, remove or attribute change in the watched
 * document, except while loadingUi is true.
 */
package com.quatebex.scrollgrep.ui

import com.intellij.ui.DocumentAdapter
import javax.swing.event.DocumentEvent

/**
 * Schedules a filter re-apply on any text change to a pattern row, unless the
 * panel is currently loading its UI.
 */
class PatternRowDocumentListener(private val panel: ScrollgrepPanel) : DocumentAdapter() {
    override fun textChanged(e: DocumentEvent) {
        if (!panel.loadingUi) panel.scheduleApply()
    }
}
