/*
 * Job 14: limits and notices. Matches dropped at the history limit, lines the Terminal trimmed
 * before the panel opened, and output the Terminal skipped, with the switch to JediTerm.
 */
package com.quatebex.scrollgrep

import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.terminal.frontend.toolwindow.TerminalToolWindowTab
import com.quatebex.scrollgrep.TestIde.edt
import com.quatebex.scrollgrep.TestIde.rows
import com.quatebex.scrollgrep.TestIde.run
import com.quatebex.scrollgrep.TestIde.type
import com.quatebex.scrollgrep.TestIde.waitUntil
import com.quatebex.scrollgrep.core.GapRow
import com.quatebex.scrollgrep.settings.ScrollgrepSettings
import com.quatebex.scrollgrep.terminal.TerminalEmulatorSwitch
import com.quatebex.scrollgrep.ui.ScrollgrepPanel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * These tests check how the panel reports what it cannot show. The cases are matches dropped at
 * its own history limit, lines the Terminal trimmed before the panel opened, and output the
 * Terminal skipped, which is marked by a gap row until JediTerm is chosen. Each test changes a
 * global value (the history limit, a system property or the registry key TerminalEmulatorSwitch
 * reads). The fields capture the originals when the test instance is built, and close restores
 * them.
 */
class LimitsNoticesTest {
    private val project = TestIde.project()
    private val settings = ScrollgrepSettings.getInstance()
    private val historyLimit = settings.historyLimit
    private val ghostty = Registry.get(TerminalEmulatorSwitch.REGISTRY_KEY)
    private val ghosttyWas = ghostty.asBoolean()

    @AfterEach
    fun close() = edt {
        Disposer.dispose(project)
        settings.historyLimit = historyLimit
        ghostty.setValue(ghosttyWas)
    }

    /** The panel bound to [tab], filtering for the regular expression [filter]. */
    private fun openPanel(tab: TerminalToolWindowTab, filter: String): ScrollgrepPanel {
        val panel = edt { ScrollgrepController.getInstance(project).let { it.open(tab); it.panel() } }
        edt { panel.regex.isSelected = true }
        type(panel, filter)
        return panel
    }

    @Test
    fun `matches past the history limit are dropped oldest first and counted`() {
        // The assertions below rely on MIN_HISTORY keeping 1000 matches.
        edt { settings.historyLimit = ScrollgrepSettings.MIN_HISTORY }
        val tab = TestIde.newTab(project)
        val panel = openPanel(tab, "^row")
        run(tab, "seq -f 'row %g' 1 1500")
        waitUntil("the last row") { rows(panel).lastOrNull() == "row 1500" }
        assertEquals(1000, rows(panel).size)
        // Of 1500 matching rows against a limit of 1000, the oldest 500 go, so the first row kept
        // is row 501.
        assertEquals("row 501", rows(panel).first())
        // %,d groups digits by the default locale, so the expected text is formatted the same way
        // instead of being written out.
        assertEquals(String.format("%,d matching lines (%,d older dropped at the limit)", 1000, 500),
            edt { panel.statusLabel.text })
        // Dropping at the history limit is not Terminal trimming, so no trimmed notice appears.
        assertNull(edt { panel.trimmedNoticeText() })
    }

    @Test
    fun `lines the Terminal trimmed before the panel opened are noticed`() {
        val key = "terminal.output.max.chars"
        val was = System.getProperty(key)
        // A 2000-character output limit is set only while the tab is created, so seq 1 3000
        // overflows it afterwards.
        System.setProperty(key, "2000")
        val tab = try {
            TestIde.newTab(project)
        } finally {
            if (was == null) System.clearProperty(key) else System.setProperty(key, was)
        }
        run(tab, "seq 1 3000")
        // The absolute index of the first line still held equals the number of lines already
        // trimmed from the start.
        val trimmed = edt { tab.view.outputModels.regular.firstLineIndex.toAbsolute() }
        assertTrue(trimmed > 0)
        val panel = openPanel(tab, "^2999$")
        // 2999 lies past the trimmed start, so it is still found even though the notice reports
        // the earlier loss.
        assertEquals(ScrollgrepPanel.trimmedText(trimmed), edt { panel.trimmedNoticeText() })
        assertEquals(listOf("2999"), rows(panel))
    }

    @Test
    fun `skipped output shows a gap row and a notice until JediTerm is chosen`() {
        ghostty.setValue(true)
        val tab = TestIde.newTab(project)
        val panel = openPanel(tab, "^fresh")
        run(tab, "echo fresh before")
        // \033c is the terminal reset escape (ESC c). The panel marks the output skipped around it
        // with a gap row between fresh before and fresh 1.
        run(tab, "printf '\\033c'; seq -f 'fresh %g' 1 20")
        run(tab, "echo fresh after")
        val expected = listOf("fresh before") + (1..20).map { "fresh $it" } + "fresh after"
        // rows leaves the gap row out, which is why the gap is checked separately at model index
        // 1.
        waitUntil("the rows after the gap") { rows(panel) == expected }
        assertTrue(edt { panel.resultsModel.getElementAt(1) } is GapRow)
        assertTrue(edt { panel.statusLabel.text }.endsWith("some lines missing"))
        assertEquals("${ScrollgrepPanel.GAP_TEXT} / Keep every line: use JediTerm for new tabs",
            edt { panel.gapNoticeText() })

        // Switching turns the registry key off. The notice then reads its switched text, and the
        // link hides while the note shows.
        edt { panel.useJediTerm() }
        assertEquals(false, TerminalEmulatorSwitch.ghosttyOn())
        assertEquals("${ScrollgrepPanel.GAP_TEXT_SWITCHED} / ${ScrollgrepPanel.GAP_NOTE_SWITCHED}",
            edt { panel.gapNoticeText() })
        assertTrue(edt { !panel.gapLink.isVisible && panel.gapNote.isVisible })
    }
}
