/*
 * Draws scope items in a list or combo by setting only the cell text; everything else comes from
 * SimpleListCellRenderer.
 */
package com.quatebex.scrollgrep.ui

import com.intellij.ui.SimpleListCellRenderer
import javax.swing.JList

/**
 * Renders a [ScrollgrepPanel.ScopeItem] using its `label` (empty for null).
 */
class ScopeListCellRenderer : SimpleListCellRenderer<ScrollgrepPanel.ScopeItem>() {
    override fun customize(
        list: JList<out ScrollgrepPanel.ScopeItem>,
        value: ScrollgrepPanel.ScopeItem?,
        index: Int,
        selected: Boolean,
        hasFocus: Boolean,
    ) {
        // A null value, such as an empty combo selection, shows a blank cell.
        text = value?.label ?: ""
    }
}
