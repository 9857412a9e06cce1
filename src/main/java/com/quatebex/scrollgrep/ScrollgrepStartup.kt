/*
 * Runs once a project opens. On the EDT, it registers a terminal-tab listener that passes each
 * added tab's view to TerminalEmulatorSwitch, starts the project's WatchService, and, outside unit
 * tests, offers the welcome notice. The invokeLater expiry condition drops the whole block if the
 * project is disposed before it runs.
 */
package com.quatebex.scrollgrep

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.terminal.frontend.toolwindow.TerminalTabsManagerListener
import com.intellij.terminal.frontend.toolwindow.TerminalToolWindowTab
import com.intellij.terminal.frontend.toolwindow.TerminalToolWindowTabsManager
import com.quatebex.scrollgrep.terminal.TerminalEmulatorSwitch
import com.quatebex.scrollgrep.watch.WatchService

/**
 * Post-startup project activity. It:
 *
 * 1. hooks terminal-tab lifecycle in exactly one place;
 * 2. starts the project's [WatchService]; and
 * 3. shows the one-time welcome notice (outside unit tests).
 */
class ScrollgrepStartup : ProjectActivity {

    override suspend fun execute(project: Project) {
        // Hop to the EDT once before touching the tab manager and tool windows.
        ApplicationManager.getApplication().invokeLater({
            // Tie the listener to the project-level controller so it goes away
            // with the project.
            TerminalToolWindowTabsManager.getInstance(project)
                .addListener(
                    ScrollgrepController.getInstance(project),
                    object : TerminalTabsManagerListener {
                        // Only the tab's view is handed on; no controller session is created here.
                        override fun tabAdded(tab: TerminalToolWindowTab) {
                            TerminalEmulatorSwitch.tabOpened(tab.view)
                        }
                    },
                )
            WatchService.getInstance(project).start()
            // Unit tests skip the notice, so it neither shows nor sets the persisted welcomeShown
            // flag.
            if (!ApplicationManager.getApplication().isUnitTestMode) {
                WelcomeNotice.showOnce(project)
            }
        }, project.disposed)
    }
}
