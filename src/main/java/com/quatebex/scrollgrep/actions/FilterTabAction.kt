/*
 * Context-menu action on a tool window tab that opens Scrollgrep for the terminal tab it was
 * invoked on. It appears only in the Terminal tool window, and only on tabs the controller tracks.
 * It copies its keyboard shortcut from OpenScrollgrepAction so the menu entry shows that shortcut.
 */
package com.quatebex.scrollgrep.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowContextMenuActionBase
import com.intellij.ui.content.Content
import com.quatebex.scrollgrep.ScrollgrepController

class FilterTabAction : ToolWindowContextMenuActionBase() {

  /**
   * This flag is set once the shortcut has been copied, and it stays false while the open action
   * is not registered, so later updates try again.
   */
  private var shortcutShown = false

  override fun update(e: AnActionEvent, toolWindow: ToolWindow, content: Content?) {
    if (!shortcutShown) {
      ActionManager.getInstance().getAction(OpenScrollgrepAction.ID)?.let {
        copyShortcutFrom(it)
        shortcutShown = true
      }
    }
    val project = e.project
    e.presentation.isEnabledAndVisible = project != null
      && toolWindow.id == ScrollgrepController.TERMINAL_TOOL_WINDOW_ID
      && content != null
      && ScrollgrepController.getInstance(project).tabs().any { it.content === content }
  }

  override fun actionPerformed(e: AnActionEvent, toolWindow: ToolWindow, content: Content?) {
    val project = e.project ?: return
    val controller = ScrollgrepController.getInstance(project)
    // Tabs are matched by identity with the clicked content, and when none matches, null is passed
    // on to open.
    val tab = controller.tabs().firstOrNull { it.content === content }
    controller.open(tab)
  }
}
