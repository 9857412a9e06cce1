/*
 * Fills the Scrollgrep tool window when it is first created. It obtains the controller's shared
 * panel, wraps it in one non-closeable content whose preferred focus is the filter field, installs
 * the Terminal content listener, and binds the panel to a tab if nothing has bound it yet.
 */
package com.quatebex.scrollgrep

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory

/**
 * Creates the Scrollgrep tool window -- the one shared filter panel.
 *
 * This is not a factory handing out panels per tab; it is the composition point
 * where the one shared panel gets its single content entry.
 */
class ScrollgrepToolWindowFactory : ToolWindowFactory, DumbAware {

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val controller = ScrollgrepController.getInstance(project)
        val panel = controller.panel()

        val content = ContentFactory.getInstance().createContent(panel, null, false)
        content.isCloseable = false
        // Activating the window with content focus therefore lands in the filter field.
        content.setPreferredFocusableComponent(panel.filterField)
        toolWindow.getContentManager().addContent(content)

        // The stock Terminal tool window may not exist yet; when it does, keep the
        // shared panel rebound to whatever tab the user selects.
        controller.installTerminalContentListener()

        // Bind to a real tab right away so a first open isn't left unbound.
        if (panel.boundTab == null) {
            // This uses the same fallback as open, minus a requested tab; with no tabs at all the
            // panel is bound to null.
            panel.bind(controller.selectedTab() ?: controller.tabs().lastOrNull())
        }
    }
}
