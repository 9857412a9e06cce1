/*
 * Job 10: the free Preview. Without a licence, the preview tab runs the bundled sample, the panel
 * filters it for com.example with the licensed controls and links working there only, and a
 * command of the tab's own ends it.
 */
package com.quatebex.scrollgrep

import com.intellij.openapi.util.Disposer
import com.quatebex.scrollgrep.TestIde.edt
import com.quatebex.scrollgrep.TestIde.rows
import com.quatebex.scrollgrep.TestIde.run
import com.quatebex.scrollgrep.TestIde.waitUntil
import com.quatebex.scrollgrep.core.LineRow
import com.quatebex.scrollgrep.license.ScrollgrepLicense
import com.quatebex.scrollgrep.preview.LicensedPreview
import com.quatebex.scrollgrep.ui.ScrollgrepPanel
import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * This test follows the preview from an unlicensed start. LicensedPreview opens a tab that runs
 * the bundled Java sample, and the controller's panel binds to it with licensed controls on and
 * links resolving into the sample's sources. Opening another tab rebinds the panel in its locked
 * state. Binding back to the preview tab unlocks it until a command typed there ends the preview.
 */
class PreviewTest {
    private val project = TestIde.project()

    @AfterEach
    fun close() = edt { Disposer.dispose(project) }

    /**
     * Locked means the panel reports no licence here, shows the locked label and hides the
     * licensed controls.
     */
    private fun locked(panel: ScrollgrepPanel) = edt {
        !panel.licensedHere() && panel.lockedLabel.isVisible && !panel.licensedBox.isVisible
    }

    @Test
    fun `the preview tab is licensed until it runs a command of its own, other tabs stay locked`() {
        // No licence is forced in this class, so licensed behaviour can only come from the
        // preview.
        assertFalse(ScrollgrepLicense.isLicensed())
        val preview = LicensedPreview.getInstance(project)
        val tab = edt { preview.open() }
        val controller = ScrollgrepController.getInstance(project)
        val panel = edt { controller.panel() }
        waitUntil("the sample's frames", 30_000) { rows(panel).size == 2 }
        assertEquals("com.example", edt { panel.filterField.text })
        assertTrue(rows(panel).all { it.trim().startsWith("at com.example.ledger.") }, rows(panel).toString())
        assertTrue(edt { panel.boundTab === tab && panel.licensedHere() })
        assertTrue(edt { panel.licensedBox.isVisible && !panel.lockedLabel.isVisible })
        assertEquals(ScrollgrepPanel.PREVIEW_ON, edt { panel.previewNote.text })

        // A frame of the sample opens the sample's own source at the printed line.
        val frame = edt { (0 until panel.resultsModel.size).map { panel.resultsModel.getElementAt(it) } }
            .filterIsInstance<LineRow>().first { "Money.add(" in it.text }
        // The line number printed in the frame is read back to compare with both the link's line
        // and the sample's source.
        val line = Regex("Money.java:(\\d+)").find(frame.text)!!.groupValues[1].toInt()
        val link = edt { panel.linksFor(frame) }.single()
        val money = File(preview.sampleDir, "src/main/java/com/example/ledger/Money.java")
        // Canonical paths keep relative segments or symbolic links in sampleDir from breaking the
        // comparison.
        assertEquals(money.canonicalPath, File(link.files.single().path).canonicalPath)
        assertEquals(line, link.line)
        // Frame line numbers count from 1, hence line - 1 into readLines.
        assertTrue(money.readLines()[line - 1].contains("throw new IllegalArgumentException"))

        // Another tab stays locked, and shows the way into the preview.
        val other = TestIde.newTab(project, "other")
        waitUntil("rebinding") { panel.boundTab === other }
        assertTrue(locked(panel))
        assertTrue(edt { panel.previewLink.isVisible })
        // The same frame resolves to no links once the panel is bound to a locked tab.
        assertTrue(edt { panel.linksFor(frame).isEmpty() })

        edt { controller.open(tab, false) }
        assertTrue(edt { panel.licensedHere() })
        // A command typed into the preview tab is the tab's own, which ends the preview.
        run(tab, "echo mine")
        waitUntil("the preview's end") { panel.previewNote.text == ScrollgrepPanel.PREVIEW_ENDED }
        assertTrue(locked(panel))
        assertTrue(edt { panel.previewNote.isVisible && !panel.previewLink.isVisible })
        // The preview now refuses this tab as well, which matches the locked panel.
        assertFalse(edt { preview.allows(tab) })
    }
}
