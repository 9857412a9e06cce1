/*
 * Action that opens Scrollgrep for the current project, aimed at the terminal view in the event's
 * data context when there is one. Its ID is the one FilterTabAction copies its shortcut from and
 * the one the allowed-actions provider lists.
 */
package com.quatebex.scrollgrep.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.terminal.frontend.view.TerminalView
import com.quatebex.scrollgrep.ScrollgrepController

class OpenScrollgrepAction : DumbAwareAction() {

  /**
   * Update runs on a background thread, and it reads only the event's project and context-menu
   * flag.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null
    if (e.isFromContextMenu) {
      e.presentation.text = CONTEXT_MENU_TEXT
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val controller = ScrollgrepController.getInstance(project)
    // When the context holds no terminal view, the tab passed to open is null.
    val tab = e.getData(TerminalView.DATA_KEY)?.let { controller.tabFor(it) }
    controller.open(tab)
  }

  companion object {
    const val ID: String = "Scrollgrep.Open"
    const val CONTEXT_MENU_TEXT: String = "Filter with Scrollgrep"
  }
}
