/*
 * Jobs 11 and 12: the licence entry points and what stays locked without a licence, and the
 * settings page whose limits reach live tabs and the watch grouping.
 */
package com.quatebex.scrollgrep

import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.Notifications
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.terminal.frontend.toolwindow.TerminalToolWindowTab
import com.intellij.ui.HyperlinkLabel
import com.quatebex.scrollgrep.TestIde.edt
import com.quatebex.scrollgrep.TestIde.rows
import com.quatebex.scrollgrep.TestIde.run
import com.quatebex.scrollgrep.TestIde.waitUntil
import com.quatebex.scrollgrep.core.LineRow
import com.quatebex.scrollgrep.core.PatternSpec
import com.quatebex.scrollgrep.core.Scope
import com.quatebex.scrollgrep.license.LicenseListener
import com.quatebex.scrollgrep.license.ScrollgrepLicense
import com.quatebex.scrollgrep.settings.ScrollgrepConfigurable
import com.quatebex.scrollgrep.settings.ScrollgrepProjectState
import com.quatebex.scrollgrep.settings.ScrollgrepSettings
import com.quatebex.scrollgrep.ui.ScrollgrepPanel
import com.quatebex.scrollgrep.watch.WatchService
import java.awt.Component
import java.awt.Container
import java.awt.event.MouseEvent
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JSpinner
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * These tests cover the licence entry points and the settings page. Without a forced licence the
 * panel starts locked, and clicking either Try or buy or the settings page's licence link goes
 * through the licence request, whose events the first test counts. The locked test stores patterns
 * in project state and starts the watches, then checks that each licensed job is refused or
 * ignored. The settings test enters out-of-range spinner values and applies them, then reads the
 * clamped results back from the settings, the live engine and a watch notification. close restores
 * the defaults that the settings test asserts on entry.
 */
class SettingsAndLicenceTest {
    private val project = TestIde.project()
    private val notifications = CopyOnWriteArrayList<Notification>()

    @AfterEach
    fun close() {
        ScrollgrepLicense.setLicensedForTests(null)
        // ScrollgrepSettings is fetched without a project, so its values outlive each test's
        // project and are reset here to what the settings test expects.
        ScrollgrepSettings.getInstance().apply { historyLimit = 200_000; memoryLimitMb = 32; watchGroupSeconds = 2 }
        edt { Disposer.dispose(project) }
    }

    private fun open(tab: TerminalToolWindowTab): ScrollgrepPanel {
        val controller = ScrollgrepController.getInstance(project)
        return edt { controller.open(tab); controller.panel() }
    }

    /** Starts the watches the way the startup activity does, collecting the notifications raised. */
    private fun startWatches() {
        NotificationGroupManager.getInstance().registerNotificationGroup(WatchService.NOTIFICATION_GROUP)
        // Because the connection is parented to the project, the subscription ends when close
        // disposes it.
        project.messageBus.connect(project).subscribe(Notifications.TOPIC, Notifications { notifications += it })
        edt { WatchService.getInstance(project).start() }
    }

    /**
     * Flattens a component tree depth first, each component before its children, so links and
     * spinners can be found by type in layout order.
     */
    private fun all(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap { all(it) } ?: emptyList())

    /** Clicks a hyperlink label on its link, which follows the plain text [before]. */
    private fun clickLink(label: HyperlinkLabel, before: String) = edt {
        // The click lands two pixels past the width of the plain text, inside the start of the
        // link.
        val x = label.insets.left + label.getFontMetrics(label.font).stringWidth(before) + 2
        label.dispatchEvent(MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, x, 5, 1, false, MouseEvent.BUTTON1))
    }

    @Test
    fun `Try or buy and the settings page's link open the licence dialog, then everything checks again once`() {
        val tab = TestIde.newTab(project)
        run(tab, "echo ready")
        val panel = open(tab)
        assertTrue(edt { panel.lockedLabel.isVisible })
        assertFalse(edt { panel.licensedBox.isVisible })
        val checks = AtomicInteger()
        // The test expects one event per click. Each comes from the invalidate that requestLicense
        // runs once the dialog returns.
        ApplicationManager.getApplication().messageBus.connect(project)
            .subscribe(LicenseListener.TOPIC, LicenseListener { checks.incrementAndGet() })

        val tryOrBuy = edt { all(panel.lockedLabel).filterIsInstance<HyperlinkLabel>().single() }
        // With an empty prefix the link starts right at the label's left inset.
        clickLink(tryOrBuy, "")
        assertEquals(1, checks.get())
        assertTrue(edt { panel.lockedLabel.isVisible }) // the stand-in's dialog never grants one

        val page = ScrollgrepConfigurable()
        val licenceLink = edt { all(page.createComponent()).filterIsInstance<HyperlinkLabel>().first() }
        // On the settings page this plain text precedes the licence link, so the click is placed
        // just past it.
        clickLink(licenceLink, "License: none; the filter is free. ")
        // The second request brings the count to 2, one check per opened dialog.
        assertEquals(2, checks.get())
    }

    @Test
    fun `without a licence the licensed jobs stay locked and say so`() {
        File(project.basePath, "notes.txt").writeText("one\ntwo\n")
        // An anchored notes pattern and a watched calm pattern are stored before the panel opens,
        // as if saved from an earlier licensed session.
        ScrollgrepProjectState.getInstance(project)
            .setPatterns(listOf(PatternSpec("^notes", regex = true), PatternSpec("calm", colorIndex = 1, watch = true)))
        startWatches()
        val tab = TestIde.newTab(project)
        run(tab, "echo notes.txt:2; echo calm")
        val panel = open(tab)
        TestIde.settle()

        // Patterns: the stored extra row does not filter, and adding one is refused with the reason.
        assertEquals(listOf("notes.txt:2"), rows(panel))
        edt { panel.addPatternButton.doClick() }
        assertEquals(1, edt { panel.extraRows.size })
        assertEquals(ScrollgrepLicense.ADD_PATTERN_LOCKED, edt { panel.messageText() })
        // Context, scope and presets do not reach the engine or the state.
        edt { panel.contextSpinner.value = 2 }
        // The spinner shows 2, but the engine keeps 0 context lines.
        assertEquals(0, edt { panel.session!!.engine.contextLines })
        edt { panel.selectScope(Scope.LastCommand) }
        assertEquals(Scope.AllOutput, edt { panel.session!!.engine.scope })
        edt { panel.savePreset("kept") }
        // The preset name never reaches the project state.
        assertEquals(emptyList<String>(), ScrollgrepProjectState.getInstance(project).presetNames())
        // Links: none resolve, and a click on one says why.
        val row = edt { panel.resultsModel.getElementAt(0) as LineRow }
        // notes.txt:2 names a real file in the project, so the empty list comes from the lock
        // rather than a failed lookup.
        assertEquals(emptyList<Any>(), edt { panel.linksFor(row) })
        edt {
            val list = panel.resultsList
            list.setSize(2000, 1000)
            val y = list.getCellBounds(0, 0).centerY.toInt()
            list.dispatchEvent(MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 12, y, 1, false, MouseEvent.BUTTON1))
        }
        assertEquals(ScrollgrepPanel.LINKS_LOCKED_TEXT, edt { panel.messageText() })
        // Watches: a watched line raises nothing.
        run(tab, "echo calm")
        // The wait is longer than the 2-second grouping window, so an alert would have arrived by
        // now if one had been raised.
        Thread.sleep(2_500)
        assertEquals(emptyList<Notification>(), notifications.toList())
    }

    @Test
    fun `the settings page shows the limits, and Apply stores them clamped for live tabs and the watches`() {
        ScrollgrepLicense.setLicensedForTests(true)
        startWatches()
        val tab = TestIde.newTab(project)
        val panel = open(tab)
        val page = ScrollgrepConfigurable()
        val spinners = edt { all(page.createComponent()).filterIsInstance<JSpinner>() }
        // The page starts from the values close restores: history 200,000, memory 32 MB, grouping
        // 2 s.
        assertEquals(listOf<Any>(200_000, 32, 2), edt { spinners.map { it.value } })

        edt { spinners[0].value = 500; spinners[1].value = 5000; spinners[2].value = 1 }
        assertTrue(edt { page.isModified })
        edt { page.apply() }
        val settings = ScrollgrepSettings.getInstance()
        // Apply clamps 500 up to 1,000 and 5000 down to 1,024, while the grouping value 1 passes
        // unchanged.
        assertEquals(listOf(1_000, 1_024, 1), listOf(settings.historyLimit, settings.memoryLimitMb, settings.watchGroupSeconds))
        edt { page.reset() }
        // After reset the page shows the stored, clamped values, so it no longer differs from
        // them.
        assertFalse(edt { page.isModified })
        val engine = edt { panel.session!!.engine }
        assertEquals(1_000, engine.historyLimit)
        // The live engine holds the memory limit in bytes: 1,024 × 1024 × 1024.
        assertEquals(1_024L * 1024 * 1024, engine.memoryLimitBytes)

        edt { panel.addPattern(PatternSpec("^ping", regex = true, colorIndex = 1, watch = true)) }
        run(tab, "echo ping one; echo ping two")
        waitUntil("the alert") { notifications.isNotEmpty() }
        // The alert's wording reflects the new 1-second grouping window, which shows that the
        // watches picked up the applied value.
        assertEquals("ping one<br>2 matching lines within 1 s", notifications.single().content)
    }
}
