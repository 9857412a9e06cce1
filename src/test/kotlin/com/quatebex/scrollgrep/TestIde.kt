/*
 * Test helpers over the IDE stand-in: a project in a temp folder, Terminal tabs that run real
 * commands, typing into the panel, and waits on the Swing thread.
 */
package com.quatebex.scrollgrep

import com.intellij.openapi.project.Project
import com.intellij.terminal.frontend.toolwindow.TerminalToolWindowTab
import com.intellij.terminal.frontend.toolwindow.TerminalToolWindowTabsManager
import com.quatebex.scrollgrep.core.LineRow
import com.quatebex.scrollgrep.ui.ScrollgrepPanel
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import org.jetbrains.plugins.terminal.view.shellIntegration.TerminalCommandBlock

object TestIde {

    /** A project in a new folder whose path holds no digits, so prompt lines never match a number. */
    fun project(): Project {
        val name = "project-" + ('a'..'z').shuffled().take(12).joinToString("")
        val dir = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "scrollgrep-tests", name))
        return Project(name, dir.toString())
    }

    /** Runs [block] on the Swing thread and hands back its value or its exception. */
    fun <T> edt(block: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) return block()
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    /** Polls [cond] on the Swing thread until it holds. */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!edt(cond)) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** A new Terminal tab in the project folder. */
    fun newTab(project: Project, name: String = "Local"): TerminalToolWindowTab = edt {
        TerminalToolWindowTabsManager.getInstance(project).createTabBuilder()
            .tabName(name).workingDirectory(project.basePath!!).createTab()
    }

    /** Sends [command] to the tab as the user's Enter would, and waits until it has finished. */
    fun run(tab: TerminalToolWindowTab, command: String) {
        val before = edt { blocks(tab).size }
        edt { tab.view.createSendTextBuilder().shouldExecute().send(command) }
        waitUntil(command) { blocks(tab).size > before && blocks(tab).last().exitCode != null }
    }

    private fun blocks(tab: TerminalToolWindowTab) =
        @Suppress("OPT_IN_USAGE")
        tab.view.shellIntegrationDeferred.getCompleted().blocksModel.blocks.filterIsInstance<TerminalCommandBlock>()

    /** Types [text] into the filter field and waits past the debounce until it has been applied. */
    fun type(panel: ScrollgrepPanel, text: String) {
        val before = edt { panel.currentFilter }
        edt { panel.filterField.text = text }
        waitUntil("filter $text") { panel.currentFilter !== before || panel.invalidMessage != null }
        settle()
    }

    /** Lets posted Swing work (a background refilter's result, a status refresh) finish. */
    fun settle() {
        Thread.sleep(200)
        edt { }
    }

    /** The texts of the result rows that are lines (not separators or gaps). */
    fun rows(panel: ScrollgrepPanel): List<String> = edt {
        (0 until panel.resultsModel.size).map { panel.resultsModel.getElementAt(it) }
            .filterIsInstance<LineRow>().map { it.text }
    }
}
