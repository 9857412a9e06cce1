/*
 * Jobs 4 to 9 behind the licence: extra patterns, context, command scope, presets, file links and
 * watch alerts, each through the panel, its Terminal tab and the services the program joins them to.
 */
package com.quatebex.scrollgrep

import com.intellij.idea.EditorArea
import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.Notifications
import com.intellij.openapi.util.Disposer
import com.intellij.terminal.frontend.toolwindow.TerminalToolWindowTab
import com.quatebex.scrollgrep.TestIde.edt
import com.quatebex.scrollgrep.TestIde.rows
import com.quatebex.scrollgrep.TestIde.run
import com.quatebex.scrollgrep.TestIde.type
import com.quatebex.scrollgrep.TestIde.waitUntil
import com.quatebex.scrollgrep.core.Highlight
import com.quatebex.scrollgrep.core.LineRow
import com.quatebex.scrollgrep.core.PatternSpec
import com.quatebex.scrollgrep.license.ScrollgrepLicense
import com.quatebex.scrollgrep.terminal.TabSession
import com.quatebex.scrollgrep.ui.ScrollgrepPanel
import com.quatebex.scrollgrep.watch.WatchService
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * These tests exercise the licensed features end to end, with the licence forced on before each
 * test and cleared after it. The features are extra include and exclude pattern rows with colours
 * and case options, context windows, per-command scope, named presets, file links in output lines
 * and watch notifications. Each test opens a real Terminal tab, runs shell commands, binds the
 * panel through ScrollgrepController and inspects its Swing components and models on the Swing
 * thread. The applied helper waits for the panel's filter object to change, so assertions made
 * after it see a filter that includes the change.
 */
class LicensedJobsTest {
    private val project = TestIde.project()
    /**
     * Commands start in this folder, so it appears in the scope labels and in the absolute paths
     * of the link cases below.
     */
    private val base = project.basePath!!

    @BeforeEach
    fun license() = ScrollgrepLicense.setLicensedForTests(true)

    @AfterEach
    fun close() {
        // The forced licence is reset to null before the project is disposed, so it does not carry
        // into other test classes.
        ScrollgrepLicense.setLicensedForTests(null)
        edt { Disposer.dispose(project) }
    }

    private fun open(tab: TerminalToolWindowTab): ScrollgrepPanel {
        val controller = ScrollgrepController.getInstance(project)
        return edt { controller.open(tab); controller.panel() }
    }

    /** Runs [change] on the Swing thread and waits until the panel has applied the new filter. */
    private fun applied(panel: ScrollgrepPanel, change: () -> Unit) {
        // The filter is read before the change so the wait compares identity, not content: any new
        // filter instance counts as applied.
        val before = edt { panel.currentFilter }
        edt(change)
        waitUntil("the filter") { panel.currentFilter !== before }
        TestIde.settle()
    }

    @Test
    fun `extra patterns include, exclude, colour and take options, up to eight in all`() {
        val tab = TestIde.newTab(project)
        run(tab, "printf '%s\\n' 'apple pie' 'banana split' 'cherry pie' date")
        val panel = open(tab)
        type(panel, "pie")
        assertEquals(3, rows(panel).size) // the prompt line names the pies too

        edt { panel.addPatternButton.doClick(); panel.addPatternButton.doClick() }
        // These are the two new rows in the order they were added. The first stays include; the
        // second is switched to exclude below.
        val (include, exclude) = edt { panel.extraRows.toList() }
        applied(panel) { include.field.text = "banana" }
        // Excluding " $ " removes the prompt line that echoed the printf, which is why the next
        // assertion leaves exactly the three output lines.
        edt { exclude.modeCombo.selectedIndex = 1 }
        applied(panel) { exclude.field.text = " $ " }
        // banana split joins the pie lines, so a line is kept when any include pattern matches and
        // no exclude pattern does.
        assertEquals(listOf("apple pie", "banana split", "cherry pie"), rows(panel))

        edt { include.setColor(5) }
        TestIde.settle()
        val banana = edt { panel.resultsModel.getElementAt(1) as LineRow }
        // After setColor(5), the banana row's highlight covers offsets 0 to 6, the six letters of
        // banana, and carries 5 as its colour.
        assertEquals(listOf(Highlight(0, 6, 5)), banana.highlights)

        applied(panel) { include.field.text = "BANANA" }
        // BANANA still matches banana split, so a row matches without regard to case until its
        // case box is ticked.
        assertEquals(3, rows(panel).size)
        edt { include.caseBox.doClick() }
        TestIde.settle()
        // Ticking the row's case box makes BANANA case-sensitive, so banana split drops out and
        // the two pies remain.
        assertEquals(listOf("apple pie", "cherry pie"), rows(panel))

        // The filter field and seven rows make eight; the ninth is refused.
        edt { repeat(5) { panel.addPatternButton.doClick() } }
        assertEquals(7, edt { panel.extraRows.size })
        edt { panel.addPatternButton.doClick() }
        assertEquals(7, edt { panel.extraRows.size })
        assertEquals(ScrollgrepPanel.NINTH_PATTERN_MESSAGE, edt { panel.messageText() })

        edt { exclude.removeButton.doClick() }
        TestIde.settle()
        assertEquals(6, edt { panel.extraRows.size })
        // With the exclude row removed, the prompt line containing " $ " passes again.
        assertTrue(rows(panel).any { " $ " in it })
    }

    @Test
    fun `context shows N lines around each match with -- between windows`() {
        val tab = TestIde.newTab(project)
        run(tab, "seq 1 20")
        val panel = open(tab)
        edt { panel.regex.isSelected = true }
        type(panel, "^(5|15)$")
        edt { panel.contextSpinner.value = 1 }
        // The matches 5 and 15, each with one line on either side, make two windows of three rows
        // plus one -- separator, seven rows in all.
        waitUntil("context rows") { panel.resultsModel.size == 7 }
        val shown = edt { (0 until panel.resultsModel.size).map { panel.resultsModel.getElementAt(it).toString() } }
        assertEquals(listOf("4", "5", "6", "--", "14", "15", "16"), shown)
    }

    @Test
    fun `scope lists the tab's commands and narrows to one, a shell without integration says why`() {
        val tab = TestIde.newTab(project)
        run(tab, "echo one")
        run(tab, "echo two; false")
        val panel = open(tab)
        edt { panel.regex.isSelected = true }
        type(panel, "^(one|two)$")
        // Four items means the two fixed entries plus one per command run in the tab, once shell
        // integration has reported both commands.
        waitUntil("the commands") { panel.scopeItems().size == 4 }
        val labels = edt { panel.scopeItems().map { it.label } }
        // Commands are listed newest first. Each label shows the command text, its working folder
        // and its exit code; the trailing false makes the second command exit 1.
        assertEquals(listOf("All output", "Last command", "echo two; false  ·  $base  ·  exit 1",
            "echo one  ·  $base  ·  exit 0"), labels)
        // Index 3 is the older command, echo one, so only its output remains and the status adds
        // its exit code.
        edt { panel.scopeCombo.selectedIndex = 3 }
        waitUntil("the narrowed rows") { rows(panel) == listOf("one") }
        assertEquals("1 matching line · exit 0", edt { panel.statusLabel.text })

        // The timeout and the shell property are restored in finally, so the short timeout and
        // /bin/sh apply only while this one tab is created.
        val timeout = TabSession.integrationTimeoutMs
        TabSession.integrationTimeoutMs = 300
        System.setProperty("terminal.shell", "/bin/sh")
        val plain = try {
            TestIde.newTab(project, "plain")
        } finally {
            System.clearProperty("terminal.shell")
            TabSession.integrationTimeoutMs = timeout
        }
        // Opening the plain tab rebinds the same panel. The panel then shows the unavailable
        // reason for sh, offers only All output and disables the scope combo.
        open(plain)
        waitUntil("the unavailable notice") { panel.integrationLabel.isVisible &&
            panel.integrationLabel.text == TabSession.unavailableReason("sh") }
        assertEquals(listOf("All output"), edt { panel.scopeItems().map { it.label } })
        assertFalse(edt { panel.scopeCombo.isEnabled })
    }

    @Test
    fun `presets save the patterns under a name, load them back and delete`() {
        // No tab is opened; the presets are exercised on the panel alone.
        val panel = edt { ScrollgrepController.getInstance(project).panel() }
        type(panel, "error")
        edt { panel.addPatternButton.doClick() }
        applied(panel) { panel.extraRows[0].field.text = "warn" }
        fun names() = edt { (0 until panel.presetCombo.itemCount).map { panel.presetCombo.getItemAt(it) } }

        edt { panel.savePresetButton.doClick() } // headless, the name dialog answers null: nothing saved
        assertEquals(listOf(ScrollgrepPanel.NO_PRESET), names())
        // Passing the name directly skips the name dialog, so the save itself can run headless.
        edt { panel.savePreset("triage") }
        assertEquals(listOf(ScrollgrepPanel.NO_PRESET, "triage"), names())

        // The patterns are replaced first so that choosing the preset is shown to restore error
        // and warn rather than merely leaving them in place.
        edt { panel.loadPatterns(listOf(PatternSpec("other"))) }
        assertEquals(listOf("other"), edt { panel.currentSpecs().map { it.text } })
        edt { panel.choosePreset("triage") }
        assertEquals(listOf("error", "warn"), edt { panel.currentSpecs().map { it.text } })

        // Delete removes the preset currently chosen, triage, which leaves only the NO_PRESET
        // entry.
        edt { panel.deletePresetButton.doClick() }
        assertEquals(listOf(ScrollgrepPanel.NO_PRESET), names())
    }

    @Test
    fun `a click or Enter on a result line opens the file it names at its line and column`() {
        fun write(path: String, text: String) = File(base, path).apply { parentFile.mkdirs(); writeText(text) }
        val lines = (1..9).joinToString("\n") { "line $it" }
        // Two x.txt files and two Dup.kt files share their names, so resolution has to use the
        // command's folder, the project root or the chooser to tell them apart.
        for (p in listOf("app/lib/x.txt", "other/lib/x.txt", "docs/guide.md", "abs.txt", "py/tool.py",
            "web/app.js", "go/main.go", "a/Dup.kt", "b/Dup.kt")) write(p, lines)
        write("src/Foo.kt", "package com.acme\n$lines")
        write("other/Foo.kt", "package com.other\n$lines")
        // Each output line, the file it names (relative to the project) and the 0-based line and column.
        val cases = listOf(
            "see lib/x.txt:2:3" to "app/lib/x.txt 1 2", // relative to the command's folder
            "docs/guide.md:4" to "docs/guide.md 3 0", // relative to the project
            "$base/abs.txt:2:1" to "abs.txt 1 0",
            "    at com.acme.Foo.bar(Foo.kt:3)" to "src/Foo.kt 2 0", // by declared package
            "  File \"py/tool.py\", line 4, in main" to "py/tool.py 3 0",
            "    at main (web/app.js:5:7)" to "web/app.js 4 6",
            "    $base/go/main.go:8 +0x1d" to "go/main.go 7 0",
        )
        // All the case lines plus Dup.kt:1 go into app/out.txt. The file is printed after cd app,
        // so relative paths have the command's folder to resolve against.
        write("app/out.txt", cases.joinToString("\n", postfix = "\nDup.kt:1\n") { it.first })
        val tab = TestIde.newTab(project)
        run(tab, "cd app")
        run(tab, "cat out.txt")
        val panel = open(tab)
        edt { panel.invert.isSelected = true }
        // Inverted on " $ ", every prompt line is dropped and only the lines printed by cat
        // remain.
        type(panel, " $ ")
        assertEquals(cases.map { it.first } + "Dup.kt:1", rows(panel))
        val editor = EditorArea.getInstance(project)
        fun opened() = "${editor.lastFile!!.path.removePrefix("$base/")} ${editor.lastLine} ${editor.lastColumn}"

        cases.forEachIndexed { i, (_, where) ->
            val row = edt { panel.resultsModel.getElementAt(i) as LineRow }
            // single() fails the test when a case line yields no link or more than one.
            edt { panel.navigate(panel.linksFor(row).single(), null) }
            assertEquals(where, opened(), row.text)
        }

        // A click on the link text of a line, then Enter on a line with two candidates: the chooser.
        val list = panel.resultsList
        edt {
            // The list is given a size so its cell geometry is laid out for the click coordinates
            // below.
            list.setSize(2000, 1000)
            val y = list.getCellBounds(1, 1).centerY.toInt()
            // x = 12 lands near the start of row 1, docs/guide.md:4, whose link text begins at the
            // left edge.
            list.dispatchEvent(MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 12, y, 1, false, MouseEvent.BUTTON1))
        }
        assertEquals("docs/guide.md 3 0", opened())
        // The chooser is replaced with a function that picks the last candidate, so Enter on
        // Dup.kt:1 should open b/Dup.kt.
        panel.chooserForTests = { files -> files.last() }
        edt {
            // cases.size is the index of the Dup.kt:1 row, the last line of the file.
            list.selectedIndex = cases.size
            // Headless there is no focus owner to route a key event to, so it goes to the list's listeners.
            val enter = KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')
            list.keyListeners.forEach { it.keyPressed(enter) }
        }
        // The bare name Dup.kt matches files in both a and b, so both reach the chooser.
        assertEquals(listOf("a/Dup.kt", "b/Dup.kt"), panel.lastChooserFiles.map { it.path.removePrefix("$base/") })
        assertEquals("b/Dup.kt 0 0", opened())
    }

    @Test
    fun `a watched pattern raises one grouped notification whose action shows the line`() {
        // Registering the group and subscribing to Notifications.TOPIC lets the test see what the
        // watch raises. The connection is parented to the project, so it ends in close.
        NotificationGroupManager.getInstance().registerNotificationGroup(WatchService.NOTIFICATION_GROUP)
        val seen = CopyOnWriteArrayList<Notification>()
        project.messageBus.connect(project).subscribe(Notifications.TOPIC, Notifications { seen += it })
        edt { WatchService.getInstance(project).start() }
        val tab = TestIde.newTab(project)
        val panel = open(tab)
        edt { panel.addPattern(PatternSpec("^alarm", regex = true, colorIndex = 1, watch = true)) }

        run(tab, "echo alarm one; echo calm; echo alarm two")
        // Two alarm lines within the grouping window yield one notification, not two; calm does
        // not match.
        waitUntil("the alert") { seen.size == 1 }
        TestIde.settle()
        assertEquals(1, seen.size)
        assertEquals("Scrollgrep: “^alarm” in Local", seen[0].title)
        // The content shows the first match and the count within the 2-second grouping window.
        assertEquals("alarm one<br>2 matching lines within 2 s", seen[0].content)
        // The notification's single action selects the first matching line in the panel's results.
        edt { seen[0].actions.single().perform(seen[0]) }
        assertEquals("alarm one", edt { (panel.resultsList.selectedValue as LineRow).text })

        run(tab, "echo alarm three")
        waitUntil("the second alert") { seen.size == 2 }
        // The tab is closed before the second alert's action runs, so performing that action
        // produces a third notification about the closed tab.
        edt { Disposer.dispose(tab.content) }
        edt { seen[1].actions.single().perform(seen[1]) }
        waitUntil("the closed-tab notice") { seen.size == 3 }
        assertEquals(WatchService.TAB_CLOSED_MESSAGE, seen[2].content)
    }
}
