/*
 * Jobs 1, 13 and 15: the plug-in's actions bind the panel to their tab, the welcome notice shows
 * once, and the state comes back after a restart. plugin.xml is read and the startup activity run
 * as the launcher does.
 */
package com.quatebex.scrollgrep

import com.intellij.idea.loadPluginXml
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowContextMenuActionBase.CONTENT
import com.intellij.openapi.wm.ToolWindowContextMenuActionBase.TOOL_WINDOW
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.terminal.frontend.view.TerminalView
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.quatebex.scrollgrep.TestIde.edt
import com.quatebex.scrollgrep.core.PatternMode
import com.quatebex.scrollgrep.core.PatternSpec
import com.quatebex.scrollgrep.settings.PatternState
import com.quatebex.scrollgrep.settings.ScrollgrepProjectState
import com.quatebex.scrollgrep.settings.ScrollgrepSettings
import javax.swing.JPanel
import javax.swing.KeyStroke
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Every test starts from a fresh project folder. reopen swaps in a new Project for the same
 * folder, so close disposes whichever project is current when the test ends.
 */
class StartupJobsTest {
    private var project = TestIde.project()

    /**
     * Disposing the project also ends the message-bus connection the welcome test opens with the
     * project as its parent.
     */
    @AfterEach
    fun close() = edt { Disposer.dispose(project) }

    /** Registers what plugin.xml declares and runs the startup activity, as the launcher does. */
    private fun start() {
        // plugin.xml is loaded on the Swing thread before the startup activity runs, so the
        // activity and the tests find the declared actions, groups and services.
        edt { loadPluginXml(project) }
        // execute is a suspend function, and runBlocking holds the test thread until the activity
        // returns.
        runBlocking { ScrollgrepStartup().execute(project) }
        // The empty block waits until Swing work the activity posted has run, so nothing it queued
        // is still pending when a test starts.
        edt { }
    }

    /**
     * The presentation starts enabled and visible, as the platform's does, so only the action's
     * update can turn it off.
     */
    private fun event(data: Map<DataKey<*>, Any>) =
        AnActionEvent(project, Presentation().apply { isEnabledAndVisible = true }, data, true)

    /** What a restart does to the project: save, close, and open the same folder again. */
    private fun reopen(): ScrollgrepProjectState = edt {
        // Saving before disposing writes the state to disk, so everything asserted after reopen
        // comes from the saved file and not from the live service.
        project.save()
        Disposer.dispose(project)
        // A new Project with the same name and base path stands for the same folder opened again,
        // and getInstance loads its state from what was saved.
        project = Project(project.name, project.basePath)
        ScrollgrepProjectState.getInstance(project)
    }

    /** The application's settings saved, and read back by a fresh service as after a restart. */
    private fun savedSettings(): ScrollgrepSettings {
        ApplicationManager.getApplication().saveSettings()
        val owner = Disposer.newDisposable()
        // A separate ServiceContainer owned by a throwaway disposable builds a new
        // ScrollgrepSettings from the config folder instead of returning the live instance. The
        // owner is disposed once the service has been read.
        return ServiceContainer(owner, null, ServiceContainer::configDir).getService(ScrollgrepSettings::class.java)
            .also { Disposer.dispose(owner) }
    }

    @Test
    fun `the Open action and the tab context action bind the panel to their tab`() {
        // start() must run first, because the actions looked up below are registered only by
        // plugin.xml.
        start()
        // Tab c is created last and stays selected, so binding to a shows that Open follows the
        // tab in the event, not the selected tab.
        val (a, b, c) = listOf("a", "b", "c").map { TestIde.newTab(project, it) }
        val actions = ActionManager.getInstance()
        val open = actions.getAction("Scrollgrep.Open")
        assertEquals(listOf("Scrollgrep.Open"), actions.getGroupActionIds("Terminal.PopupMenu"))
        // The event carries tab a's view under TerminalView.DATA_KEY, as a right-click inside that
        // tab would.
        val inTab = event(mapOf(TerminalView.DATA_KEY to a.view))
        edt { open.update(inTab) }
        assertTrue(inTab.presentation.isEnabledAndVisible)
        assertEquals("Filter with Scrollgrep", inTab.presentation.text)
        edt { open.actionPerformed(inTab) }
        val panel = edt { ScrollgrepController.getInstance(project).panel() }
        // The panel is bound to a while c is still selected, and the tab label below names a as
        // well.
        assertTrue(edt { panel.boundTab === a && ScrollgrepController.getInstance(project).selectedTab() === c })
        assertEquals("Tab: a", edt { panel.tabLabel.text })

        val filterTab = actions.getAction("Scrollgrep.FilterTab")
        assertTrue("Scrollgrep.FilterTab" in actions.getGroupActionIds("ToolWindowContextMenu"))
        val windows = ToolWindowManager.getInstance(project)
        val terminal = windows.getToolWindow("Terminal")!!
        // Builds a tool-window context-menu event, with or without a clicked content, and runs
        // update on it, so each check reads the presentation that update leaves behind.
        fun clicked(window: ToolWindow, content: Content?) =
            event(if (content == null) mapOf(TOOL_WINDOW to window) else mapOf(TOOL_WINDOW to window, CONTENT to content))
                .also { edt { filterTab.update(it) } }
        val onB = clicked(terminal, b.content)
        assertTrue(onB.presentation.isEnabledAndVisible)
        // FilterTab offers the same keystrokes as Open, so one shortcut works from either place.
        assertEquals(open.shortcutSet.keyStrokes.toList(), filterTab.shortcutSet.keyStrokes.toList())
        edt { filterTab.actionPerformed(onB) }
        assertTrue(edt { panel.boundTab === b })
        assertEquals("Tab: b", edt { panel.tabLabel.text })

        // Offered on Terminal tabs only: not in another tool window, off a tab, or on a non-terminal tab.
        assertFalse(clicked(windows.getToolWindow("Scrollgrep")!!, b.content).presentation.isEnabledAndVisible)
        assertFalse(clicked(terminal, null).presentation.isEnabledAndVisible)
        // A content that holds only a JPanel lies inside the Terminal window but has no terminal
        // view behind it.
        val classic = edt { ContentFactory.getInstance().createContent(JPanel(), "classic", false) }
        assertFalse(clicked(terminal, classic).presentation.isEnabledAndVisible)
    }

    @Test
    fun `the welcome notice names the shortcut, opens the panel, and shows only once`() {
        start()
        val tab = TestIde.newTab(project)
        val shown = ArrayList<Notification>()
        // Every notification posted on the project's bus is collected here, so the test can count
        // how many showOnce posts.
        project.messageBus.connect(project).subscribe(Notifications.TOPIC, Notifications { shown += it })
        ScrollgrepSettings.getInstance().welcomeShown = false // a first start of the plug-in
        // showOnce returns true when it posts the notice.
        assertTrue(edt { WelcomeNotice.showOnce(project) })
        val notice = shown.single()
        // The keymap text is checked first, so the notice wording asserted next is tied to this
        // exact keystroke.
        assertEquals("Ctrl+Shift+G", KeymapUtil.getFirstKeyboardShortcutText("Scrollgrep.Open"))
        assertEquals("Scrollgrep is installed", notice.title)
        assertEquals("In a Terminal tab, press Ctrl+Shift+G to show only the lines you want.", notice.content)
        val action = notice.actions.single()
        assertEquals("Open Scrollgrep", action.text)
        // Performing the action expires the notice and opens the panel bound to the only Terminal
        // tab in this project.
        edt { action.perform(notice) }
        assertTrue(notice.isExpired)
        assertTrue(edt { ScrollgrepController.getInstance(project).panelIfCreated()?.boundTab === tab })

        // The flag is now set, so a second call posts nothing and returns false.
        assertFalse(edt { WelcomeNotice.showOnce(project) })
        assertEquals(1, shown.size)

        // The shortcut named is the live one, not the default.
        val open = ActionManager.getInstance().getAction("Scrollgrep.Open")
        val declared = open.shortcutSet
        // A different live shortcut is set, and currentText, which takes no project, must name it
        // instead of the declared one.
        open.shortcutSet = CustomShortcutSet(KeyStroke.getKeyStroke("control alt F"))
        try {
            assertTrue("press Ctrl+Alt+F to" in WelcomeNotice.currentText())
        } finally {
            // The declared set is put back in finally, so a failed assertion does not leave a
            // changed shortcut behind for later tests.
            open.shortcutSet = declared
        }
    }

    @Test
    fun `patterns, context and presets come back after a restart, clamped on load`() {
        // The second pattern holds a character XML cannot, and the escape character itself.
        val specs = listOf(
            PatternSpec("ERROR", matchCase = true, colorIndex = 3, watch = true),
            PatternSpec("a\u0001%b", wholeWord = true, regex = true, mode = PatternMode.EXCLUDE),
        )
        val state = ScrollgrepProjectState.getInstance(project)
        state.setPatterns(specs)
        state.contextLines = 4
        state.savePreset("b", specs.take(1))
        // Presets are saved as "b" and then "A". Below, they come back listed as A then b, with A,
        // the one saved last, selected.
        state.savePreset("A", specs)

        val again = reopen()
        assertEquals(specs, again.patterns())
        assertEquals(4, again.contextLines)
        assertEquals(listOf("A", "b"), again.presetNames())
        assertEquals(specs, again.preset("A"))
        assertEquals(specs.take(1), again.preset("b"))
        assertEquals("A", again.selectedPreset)

        // A saved file beyond the limits loads as the first 8 patterns and at most 20 context lines.
        again.state.patterns = MutableList(11) { PatternState(PatternSpec("p$it")) }
        again.state.contextLines = 99
        val clamped = reopen()
        assertEquals((0 until 8).map { "p$it" }, clamped.patterns().map { it.text })
        assertEquals(20, clamped.contextLines)
    }

    @Test
    fun `the limits and the welcome flag come back after a restart, clamped on load`() {
        val settings = ScrollgrepSettings.getInstance()
        // The current values are kept so finally can restore them. These settings belong to the
        // application and outlive the test's project.
        val before = settings.state.run { listOf(historyLimit, memoryLimitMb, watchGroupSeconds) to welcomeShown }
        try {
            settings.historyLimit = 5_000
            settings.memoryLimitMb = 64
            settings.watchGroupSeconds = 7
            settings.welcomeShown = true
            val saved = savedSettings()
            assertEquals(listOf(5_000, 64, 7), saved.run { listOf(historyLimit, memoryLimitMb, watchGroupSeconds) })
            assertTrue(saved.welcomeShown)

            // Writing to state directly skips the setters, so out-of-range values reach the file.
            // On load, 50 rises to 1,000, 5,000 MB falls to 1,024, and 0 seconds rises to 1.
            settings.state.historyLimit = 50
            settings.state.memoryLimitMb = 5_000
            settings.state.watchGroupSeconds = 0
            val clamped = savedSettings()
            assertEquals(listOf(1_000, 1_024, 1), clamped.run { listOf(historyLimit, memoryLimitMb, watchGroupSeconds) })
        } finally {
            settings.state.apply {
                historyLimit = before.first[0]; memoryLimitMb = before.first[1]; watchGroupSeconds = before.first[2]
                welcomeShown = before.second
            }
            // Saving again after the restore leaves the settings file on disk as it was before the
            // test.
            ApplicationManager.getApplication().saveSettings()
        }
    }
}
