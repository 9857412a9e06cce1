/*
 * Jobs 2 and 3: filtering a Terminal tab's output as you type, and following the tab live.
 */
package com.quatebex.scrollgrep

import com.intellij.openapi.util.Disposer
import com.quatebex.scrollgrep.TestIde.edt
import com.quatebex.scrollgrep.TestIde.rows
import com.quatebex.scrollgrep.TestIde.run
import com.quatebex.scrollgrep.TestIde.type
import com.quatebex.scrollgrep.TestIde.waitUntil
import com.quatebex.scrollgrep.core.Highlight
import com.quatebex.scrollgrep.core.LineRow
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * These tests drive the panel against real Terminal tabs through the TestIde helpers. Each test
 * opens a tab and runs shell commands in it, binds the panel through ScrollgrepController, types a
 * pattern and then reads the panel's rows, labels and model on the Swing thread. The first test
 * covers plain, inverted, regex and invalid-regex filtering on fixed seq output. The second covers
 * lines printed after the panel opens, which arrive live, and rebinding when a new tab is created.
 * Every test gets its own project, which close disposes afterwards.
 */
class FilterJobsTest {
    private val project = TestIde.project()

    @AfterEach
    fun close() = edt { Disposer.dispose(project) }

    @Test
    fun `typing filters the bound tab's lines, highlights them and counts them`() {
        val tab = TestIde.newTab(project)
        run(tab, "seq 1 50")
        val controller = ScrollgrepController.getInstance(project)
        val panel = edt { controller.open(tab); controller.panel() }
        assertEquals("Tab: Local", edt { panel.tabLabel.text })

        type(panel, "7")
        // seq 1 50 prints fifty lines, and only 7, 17, 27, 37 and 47 contain a 7, so the status
        // label counts five.
        assertEquals(listOf("7", "17", "27", "37", "47"), rows(panel))
        val first = edt { panel.resultsModel.getElementAt(0) as LineRow }
        // The first row is the single character 7, so it carries exactly one highlight.
        assertEquals(listOf(Highlight(0, 1, 0)), first.highlights)
        assertEquals("5 matching lines", edt { panel.statusLabel.text })

        edt { panel.invert.doClick() }
        TestIde.settle()
        // Inverted, the fifty numbers minus the five containing 7 leave 45. Counting only
        // all-digit rows leaves out prompt or command lines that also pass the inverted filter.
        assertEquals(45, rows(panel).count { it.all(Char::isDigit) })
        edt { panel.invert.doClick() }

        // Regex off: a grep -E looking pattern earns the hint; turned on, it matches as grep -E.
        type(panel, "^(7|4)$")
        // The pattern is typed while regex is still off, so the anchors and alternation are not
        // interpreted yet. Only the hint is checked here.
        assertTrue(edt { panel.regexHintText() }!!.contains("Regex is off"))
        edt { panel.turnOnRegex() }
        TestIde.settle()
        assertEquals(listOf("4", "7"), rows(panel))

        // An invalid regex shows a red message and keeps the results.
        type(panel, "(7")
        // "(7" has an unclosed group and cannot compile, so the rows checked next are still the
        // ones from the last valid pattern.
        assertTrue(edt { panel.messageText() }!!.startsWith("Invalid regular expression"))
        assertEquals(listOf("4", "7"), rows(panel))
    }

    @Test
    fun `new output reaches the rows and the panel follows the selected tab`() {
        val first = TestIde.newTab(project, "first")
        val controller = ScrollgrepController.getInstance(project)
        val panel = edt { controller.open(first); controller.panel() }
        // Anchored, so the prompt lines that echo the commands don't match.
        edt { panel.regex.isSelected = true }
        type(panel, "^needle")
        run(first, "echo hay; echo needle one")
        // Output reaches the panel asynchronously, hence the polling. The anchored pattern drops
        // both hay and the prompt line that echoes the command.
        waitUntil("the new line") { rows(panel) == listOf("needle one") }
        run(first, "echo needle two")
        waitUntil("the next line") { rows(panel) == listOf("needle one", "needle two") }
        // A longer matching line widens the cells to fit it.
        val width = edt { panel.resultsList.fixedCellWidth }
        val long = "needle " + "x".repeat(80)
        run(first, "echo $long")
        waitUntil("the long line") { rows(panel).last() == long }
        // The new width is compared with the one read before, so the check does not depend on
        // absolute font metrics.
        assertTrue(edt { panel.resultsList.fixedCellWidth } > width)

        val second = TestIde.newTab(project, "second")
        // No open call is made for the second tab; the panel rebinds by itself once the new tab is
        // selected.
        waitUntil("rebinding") { panel.boundTab === second }
        assertEquals("Tab: second", edt { panel.tabLabel.text })
        run(second, "echo needle three")
        // Only the second tab's line remains, so rebinding replaces the first tab's rows rather
        // than adding to them.
        waitUntil("the other tab's line") { rows(panel) == listOf("needle three") }
    }
}
