/*
 * Filters the output of one Terminal tab as the user types. The filter field, its toggles and up
 * to seven extra pattern rows become a list of PatternSpec values, which CompiledFilter compiles.
 * The bound TabSession's FilterEngine then recomputes its rows, first within a synchronous time
 * budget and then, if needed, as one job at a time on a shared background executor. Row changes
 * come back through engineListener, which resizes cells, keeps the list at the tail while
 * following, and rewrites the status line and notices. Scope, context, extra patterns, presets and
 * clickable links take effect only when licensedHere() is true, and every apply writes the full
 * pattern list to project state and tells WatchService.
 */
package com.quatebex.scrollgrep.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.terminal.frontend.toolwindow.TerminalToolWindowTab
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.util.Alarm
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.ui.ColorIcon
import com.intellij.util.ui.JBUI
import com.quatebex.scrollgrep.ScrollgrepController
import com.quatebex.scrollgrep.core.CommandInfo
import com.quatebex.scrollgrep.core.CompiledFilter
import com.quatebex.scrollgrep.core.FilterCompileResult
import com.quatebex.scrollgrep.core.FilterEngine
import com.quatebex.scrollgrep.core.GapRow
import com.quatebex.scrollgrep.core.LineRow
import com.quatebex.scrollgrep.core.PatternMode
import com.quatebex.scrollgrep.core.PatternSpec
import com.quatebex.scrollgrep.core.Row
import com.quatebex.scrollgrep.core.RowsChange
import com.quatebex.scrollgrep.core.Scope
import com.quatebex.scrollgrep.core.SeparatorRow
import com.quatebex.scrollgrep.license.LicenseListener
import com.quatebex.scrollgrep.license.ScrollgrepLicense
import com.quatebex.scrollgrep.links.LinkFinder
import com.quatebex.scrollgrep.links.LinkResolver
import com.quatebex.scrollgrep.links.ResolvedLink
import com.quatebex.scrollgrep.preview.LicensedPreview
import com.quatebex.scrollgrep.settings.ScrollgrepProjectState
import com.quatebex.scrollgrep.settings.SettingsListener
import com.quatebex.scrollgrep.terminal.Integration
import com.quatebex.scrollgrep.terminal.TabSession
import com.quatebex.scrollgrep.terminal.TerminalEmulatorSwitch
import com.quatebex.scrollgrep.watch.WatchService

import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.LayoutManager
import java.awt.Point
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ExecutorService

import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultComboBoxModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JSpinner
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel
import javax.swing.SpinnerNumberModel

import kotlin.math.max
import kotlin.math.min

/** The Scrollgrep panel: a filter field plus the filtered output of the bound Terminal tab. */
class ScrollgrepPanel(
    private val project: Project,
    private val controller: ScrollgrepController,
) : JPanel(BorderLayout()), Disposable {

    /**
     * The first pattern, index 0 in every spec list and in markInvalid; each edit schedules a
     * debounced apply rather than applying at once.
     */
    val filterField = JBTextField()
    val matchCase = JBCheckBox("Match case")
    val words = JBCheckBox("Words")
    /**
     * Together with matchCase and words, copied into the first PatternSpec by currentSpecs; the
     * toggles apply immediately when clicked.
     */
    val regex = JBCheckBox("Regex (grep -E)")
    /**
     * When selected, the first pattern becomes an EXCLUDE pattern instead of INCLUDE.
     */
    val invert = JBCheckBox("Invert")
    val tabLabel = JBLabel()
    val statusLabel = JBLabel()
    /**
     * Shows the text given to showMessage, red for errors and in the hint color otherwise; the
     * unformatted text is also kept in a client property so messageText can return it.
     */
    val messageLabel = WrapText()
    /**
     * Holds only the clickable part of the regex hint; the sentence before it lives in
     * regexHintSentence, and both sit in regexHintRow.
     */
    val regexHintLabel = HyperlinkLabel()
    private val regexHintSentence = JBLabel()
    /**
     * gapLabel states that output was skipped; below it either gapLink offers the emulator switch
     * or gapNote shows a plain remark.
     */
    val gapLabel = WrapLabel()
    val gapLink = HyperlinkLabel()
    val gapNote = WrapText()
    /**
     * Shown while the session reports lines dropped before the panel opened; its text comes from
     * trimmedText.
     */
    val trimmedLabel = WrapLabel()

    /**
     * Holds scope, context, presets and extra patterns; refreshLicensedUi shows it exactly when
     * lockedLabel is hidden.
     */
    val licensedBox = JPanel()
    val scopeCombo = ComboBox<ScopeItem>()
    /**
     * Range 0 to 20 in steps of 1; applyContext clamps to the same range again before storing the
     * value.
     */
    val contextSpinner = JSpinner(SpinnerNumberModel(0, 0, FilterEngine.MAX_CONTEXT, 1))
    /**
     * Assigned once in buildUi and also handed to ScopeRowLayout.
     */
    lateinit var contextHint: JBLabel
        private set
    val integrationLabel = WrapText()
    val patternsBox = JPanel()
    val addPatternButton = JButton("Add pattern", AllIcons.General.Add)
    val presetCombo = ComboBox<String>()
    val savePresetButton = JButton("Save\u2026")
    val deletePresetButton = JButton("Delete")
    /**
     * Stands in for licensedBox while unlicensed; each word is its own label so the wrap layout
     * can break the sentence between words.
     */
    val lockedLabel = JPanel(WrapLayout(FlowLayout.LEFT, JBUI.scale(4), 0))
    private val lockedLink = HyperlinkLabel()
    val previewLink = HyperlinkLabel()
    val previewNote = WrapText()
    private val regexHintRow = JPanel(WrapLayout(FlowLayout.LEFT, JBUI.scale(4), 0)).apply {
        isOpaque = false
        alignmentX = LEFT_ALIGNMENT
        border = JBUI.Borders.emptyBottom(4)
    }
    val patternsHelp = WrapText()
    /**
     * Visible only while at least one extra pattern row exists.
     */
    private val patternsHelpRow = row(BorderLayout())
    /** Shown while no message or notice is visible. */
    val idleHint = JBLabel()
    /**
     * Set in buildUi; updateIdleHint hides it whenever a message, regex hint, gap notice or
     * trimmed notice is visible.
     */
    private var idleRow: JPanel? = null
    private val previewLinkRow = row(BorderLayout())
    private val previewNoteRow = row(BorderLayout())
    // Scope, context, presets, patterns and the preview rows scroll as one group.
    private val controlsView = ControlsView()
    val controlsScroll = FadingScrollPane(controlsView)
    // Match count and source tab.
    private val statusRow = JPanel(WrapLayout(FlowLayout.LEFT, JBUI.scale(12), 0))
    // Messages and notices, one row each.
    private val noticesPanel = JPanel(ColumnLayout())
    /**
     * Created with no layout; buildUi installs BodyLayout, which places the head, controls,
     * status, notices and results.
     */
    private val bodyPanel = JPanel(null)
    /**
     * Reads its rows from whichever engine setEngine last received; bind and dispose switch it.
     */
    val resultsModel = ResultsListModel()
    val resultsList = JBList<Row>(resultsModel)
    private val renderer = RowRenderer()
    private val scroll = JBScrollPane(resultsList)

    /**
     * Order matters: extraRows[i] is pattern index i + 1 in compiled specs, in markInvalid and in
     * the saved state.
     */
    val extraRows = ArrayList<PatternRowPanel>()
    var boundTab: TerminalToolWindowTab? = null
        private set
    var session: TabSession? = null
        private set
    /**
     * A child of this panel alone, so disposing the panel removes the session change listener
     * registered against it; bind disposes it before binding again.
     */
    private var sessionDisposable: Disposable? = null
    /**
     * The last filter that compiled; an invalid pattern leaves it, and therefore the shown
     * results, unchanged.
     */
    var currentFilter: CompiledFilter = CompiledFilter.EMPTY
        private set
    var invalidMessage: String? = null // held while the pattern does not compile
        private set
    /**
     * True while code sets fields, toggles or combo models itself; the listeners check it so they
     * neither schedule nor start an apply for those changes.
     */
    internal var loadingUi = false
    /**
     * Runs on the Swing thread and is disposed with the panel; scheduleApply uses it to debounce
     * typing.
     */
    private val alarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, this)
    /**
     * Kept in a field because removeRowsListener needs the same lambda instance that was added.
     */
    private val engineListener: (RowsChange) -> Unit = { onRowsChanged() }
    /**
     * While true, new rows keep the last row in view; selecting a line or dragging the scrollbar
     * off the bottom clears it, and applies, scope changes and binding set it again.
     */
    private var following = true
    /**
     * The license state the UI was last built for; null until the first refreshLicensedUi, so bind
     * can tell when moving to another tab changes it, for example into or out of a preview tab.
     */
    private var licensedShown: Boolean? = null
    /**
     * Setting a new combo model fires action events; this flag keeps applyScope from running while
     * refreshScopeItems rebuilds the list.
     */
    private var updatingScope = false
    /** Tests stand in for the file chooser popup; normally null. */
    @Volatile var chooserForTests: ((List<VirtualFile>) -> VirtualFile?)? = null
    /** The files the chooser last offered, for tests. */
    var lastChooserFiles: List<VirtualFile> = emptyList()
        private set
    // The replay filter runs off-thread; one job at a time.
    private var refilter: FilterEngine.Refilter? = null
    /** True while a replay filter computes off-thread; tests wait for it. */
    @Volatile var refilterInFlight: Boolean = false
        private set

    // A second click on a remove button within REMOVE_REPEAT_MS is ignored.
    private var lastRemoveAt = 0L
    // Link resolution runs off the EDT unless this is set (the default in unit tests).
    @Volatile var synchronousLinks: Boolean = ApplicationManager.getApplication().isUnitTestMode
    /**
     * An identity set, so a row object is submitted for resolution at most once while its job is
     * pending, whatever its equals says.
     */
    private val pendingLinks = Collections.newSetFromMap(IdentityHashMap<LineRow, Boolean>())
    /**
     * One thread, so link resolutions for painted rows run one after another.
     */
    private val linkExecutor = AppExecutorUtil.createBoundedApplicationPoolExecutor("Scrollgrep links", 1)

    /** A scope choice as the dropdown shows it: a label and what it selects. */
    data class ScopeItem(val label: String, val scope: Scope)

    companion object {
        const val NO_PRESET = "(none)"
        const val IDLE_HINT = "Esc goes back to the Terminal."
        const val PREVIEW_LEAD = "Try them on sample output first:"
        const val PREVIEW_LINK = "Try them on sample output first: Preview"
        const val PREVIEW_TOOLTIP = "<html>Opens a Terminal tab with a small sample project and runs a sample test run in it; ./sync-orders (Python) and ./dev-server (Node.js) print two more samples. In that tab links, Scope, Context, patterns and Watch work without a license, until the tab runs a command of your own.</html>"
        const val PREVIEW_FILTER = "com.example"
        const val PREVIEW_ON = "Sample output: licensed features work until you run your own command."
        const val PREVIEW_ON_TOOLTIP = "<html>Click a stack frame to open it; try Scope, Context, or Watch \u201csync finished\u201d and run ./sync-orders.</html>"
        const val LOCKED_DIALOG_CLAUSE = "(IDE license dialog: Start trial)"
        const val PREVIEW_ENDED = "Preview ended: this tab ran a command of its own. Your own output needs a license."
        // startRefilter multiplies it by 1,000,000, so 100 ms becomes 100,000,000 ns.
        const val SYNC_FILTER_MS = 100L // rows converted inside the synchronous budget
        // Lives in the companion, so all panels share this single-thread executor and their
        // refilter jobs run one at a time.
        private val refilterExecutor: ExecutorService =
            AppExecutorUtil.createBoundedApplicationPoolExecutor("Scrollgrep filter", 1)
        // Shared by every pattern row of the panel through lastRemoveAt.
        const val REMOVE_REPEAT_MS = 500L
        // BodyLayout keeps room for at least this many result rows plus 8 scaled pixels: with
        // 20-pixel cells, 128 pixels.
        const val MIN_RESULT_ROWS = 6
        const val EMPTY_NO_FILTER = "Type a filter above to list matching lines."
        const val EMPTY_NO_MATCH = "No matching lines."
        const val LINKS_LOCKED_TEXT = "Links open with a license, or in Preview."
        const val PATTERNS_HELP = "A line shows if it matches any Include pattern (the filter field above is the first) and no Exclude pattern. The square sets the highlight color."
        // Lines are painted up to this many characters, followed by a grey ellipsis, and
        // updateCellWidth never sizes cells for more.
        const val MAX_RENDERED_CHARS = 2000
        // When a line is cut on the left, this many characters before the first match stay
        // visible, or more if the cut backs up to a word start.
        const val ELIDE_LEAD_CHARS = 12
        // How far elidedStart may back up further to reach the start of a word.
        const val ELIDE_WORD_CHARS = 40
        const val ELLIPSIS = "\u2026 "
        // Caps the tooltip that shows the full text of a clipped line.
        const val MAX_TOOLTIP_CHARS = 1000
        const val NINTH_PATTERN_MESSAGE =
            "Up to 8 patterns at once (the filter field counts as one). Remove a pattern to add another."
        private const val MESSAGE_PLAIN_KEY = "scrollgrep.message"
        /** Characters that hint at a regular expression typed while Regex is off. */
        const val REGEX_HINT_CHARS = "|([*+"
        const val TRIMMED_TOOLTIP = "<html>The Terminal keeps a limited amount of output per tab (about 1 MB by default) and drops the oldest lines. Scrollgrep reads what the tab holds when the panel first shows it, then keeps the lines that arrive, up to its limits (32 MB and 200,000 lines per tab by default), so lines dropped before that cannot be filtered.</html>"
        const val GAP_TEXT = "The Terminal skipped output that printed too fast."
        const val GAP_LINK = "Keep every line: <hyperlink>use JediTerm for new tabs</hyperlink>"
        const val GAP_NOTE = "Those lines never reached Scrollgrep."
        const val GAP_TEXT_SWITCHED = "New Terminal tabs now use JediTerm."
        const val GAP_NOTE_SWITCHED = "Run it again in a new tab to keep every line."
        const val GAP_TOOLTIP = "<html>Lines printed faster than the Terminal's Ghostty emulator showed them never reached the Terminal's text, so Scrollgrep could not keep them; the results mark where. New tabs on the JediTerm emulator keep every line (IDE Registry: terminal.use.ghostty.emulator).</html>"

        // The count is grouped with the default locale's separator, for example 12345 as "12,345"
        // in an English locale.
        fun trimmedText(dropped: Long): String =
            String.format("The Terminal had dropped the first %,d lines of this tab before the panel opened. ", dropped) +
                "Open the panel before a run to keep what the Terminal drops later."

        // Joins command, directory and exit state, for example "make test  ·  ~/app  ·  exit 0"; a
        // missing directory shows as "?".
        fun commandLabel(c: CommandInfo): String =
            "${c.command}  \u00b7  ${c.directory?.let { shortenHome(it) } ?: "?"}  \u00b7  ${exitText(c)}"

        // A known exit code gives "exit N"; no end line yet means the command is still running; an
        // end line without a code gives "exit ?".
        fun exitText(c: CommandInfo): String =
            if (c.exitCode != null) "exit " + c.exitCode else if (c.endLine == null) "running" else "exit ?"

        // With home "/home/u", "/home/u/app" becomes "~/app" and "/home/u" becomes "~", while
        // "/home/u2" stays as is because a slash must follow the home path.
        private fun shortenHome(p: String): String {
            val home = System.getProperty("user.home")
            return if (home != null && (p == home || p.startsWith("$home/"))) "~" + p.removePrefix(home) else p
        }

        // Escapes the text so characters such as "<" or "&" in it show literally inside the HTML
        // label text.
        private fun html(s: String) = "<html>" + StringUtil.escapeXmlEntities(s) + "</html>"
    }

    private val state: ScrollgrepProjectState = ScrollgrepProjectState.getInstance(project)
    /**
     * Turns link text found in result lines into files of this project.
     */
    private val resolver = LinkResolver(project)

    /**
     * buildUi must run first because loadPatternsFromState fills the components it creates. The
     * bus and preview subscriptions end with this panel, and the final refreshLicensedUi and
     * applyFilterNow set the initial visibility and compile the loaded patterns.
     */
    init {
        buildUi()
        loadPatternsFromState()
        // connect(this) ends both subscriptions when the panel is disposed.
        ApplicationManager.getApplication().messageBus.connect(this).apply {
            subscribe(LicenseListener.TOPIC, LicenseListener {
                refreshLicensedUi()
                applyFilterNow()
            })
            // A settings change only reapplies limits through the controller; filter and UI stay
            // as they are.
            subscribe(SettingsListener.TOPIC, SettingsListener { controller.applyLimits() })
        }
        // A preview tab opening or ending changes licensedHere for that tab, so the same refresh
        // as for a license change runs.
        LicensedPreview.getInstance(project).addListener(this) {
            refreshLicensedUi()
            applyFilterNow()
        }
        refreshLicensedUi()
        applyFilterNow()
    }

    /**
     * Builds every component once, from top to bottom: filter and toggles, the scrolling controls,
     * status, notices and the results list. It then hands them to BodyLayout and registers Esc.
     */
    private fun buildUi() {
        val head = JPanel(ColumnLayout())
        head.isOpaque = false
        head.border = JBUI.Borders.empty(6, 8, 0, 8)

        filterField.emptyText.setText("Filter Terminal output: text or regular expression")
        filterField.accessibleContext.accessibleName = "Scrollgrep filter"
        // Typing goes through scheduleApply, so a burst of keystrokes compiles once.
        filterField.document.addDocumentListener(PatternRowDocumentListener(this))
        head.add(row(BorderLayout()).also { it.add(filterField, BorderLayout.CENTER) })
        matchCase.mnemonic = KeyEvent.VK_C
        words.mnemonic = KeyEvent.VK_W
        regex.mnemonic = KeyEvent.VK_X
        invert.mnemonic = KeyEvent.VK_I
        matchCase.toolTipText = "Match case (grep without -i)"
        words.toolTipText = "Whole words only (grep -w)"
        regex.toolTipText =
            "Regular expression in grep -E syntax: \\d is not a digit class here, use [0-9]. Off: plain text (grep -F)"
        invert.toolTipText = "Show the lines that do not match (grep -v)"
        // The toggles are not focusable, so clicking one leaves keyboard focus in the filter
        // field.
        for (toggle in listOf(matchCase, words, regex, invert)) {
            toggle.isFocusable = false
            toggle.addActionListener { if (!loadingUi) applyFilterNow() }
        }
        head.add(flowRow(matchCase, words, regex, invert))

        licensedBox.layout = ColumnLayout()
        licensedBox.isOpaque = false
        // The combo shows only each item's label, never the data-class text of ScopeItem.
        scopeCombo.renderer = ScopeListCellRenderer()
        scopeCombo.accessibleContext.accessibleName = "Command scope"
        scopeCombo.addActionListener { if (!updatingScope) applyScope() }
        contextSpinner.addChangeListener { if (!loadingUi) applyContext() }
        contextSpinner.toolTipText = "Lines shown before and after each match (grep -C)"
        scopeCombo.isSwingPopup = false
        // The prototype fixes the width from "All output", so long command labels do not widen the
        // combo.
        scopeCombo.prototypeDisplayValue = ScopeItem("All output", Scope.AllOutput)
        val contextHint = JBLabel("lines around each match").apply {
            foreground = Palette.hintForeground
        }
        val contextGroup = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            isOpaque = false
            add(JBLabel("Context:"))
            add(Box.createHorizontalStrut(JBUI.scale(6)))
            add(contextSpinner)
            add(Box.createHorizontalStrut(JBUI.scale(6)))
            add(contextHint)
        }
        this.contextHint = contextHint
        val scopeLabel = JBLabel("Scope:")
        // ScopeRowLayout receives the label, combo, context group and hint along with two scaled
        // sizes and arranges them itself; it replaces the BorderLayout given to row.
        val scopeRow =
            row(BorderLayout()).apply { layout = ScopeRowLayout(scopeLabel, scopeCombo, contextGroup, contextHint, JBUI.scale(8), JBUI.scale(ScopeRowLayout.MIN_COMBO)) }
        scopeRow.add(scopeLabel)
        scopeRow.add(scopeCombo)
        scopeRow.add(contextGroup)
        licensedBox.add(scopeRow)
        integrationLabel.foreground = Palette.hintForeground
        integrationLabel.isVisible = false
        licensedBox.add(row(BorderLayout()).also {
            it.add(integrationLabel, BorderLayout.CENTER)
        })

        presetCombo.accessibleContext.accessibleName = "Preset"
        // Guarded because refreshPresets replaces the preset model under loadingUi.
        presetCombo.addActionListener { if (!loadingUi) presetChosen() }
        savePresetButton.addActionListener { askAndSavePreset() }
        deletePresetButton.addActionListener { deleteSelectedPreset() }
        addPatternButton.addActionListener { addPattern() }
        licensedBox.add(flowRow(
            JBLabel("Preset:"),
            presetCombo, savePresetButton, deletePresetButton, addPatternButton,
        ))

        patternsBox.layout = ColumnLayout()
        patternsBox.isOpaque = false
        patternsHelp.text = PATTERNS_HELP
        patternsHelp.foreground = Palette.hintForeground
        patternsHelpRow.add(patternsHelp, BorderLayout.CENTER)
        patternsHelpRow.isVisible = false
        licensedBox.add(patternsHelpRow)
        licensedBox.add(patternsBox)
        previewNote.foreground = Palette.hintForeground
        previewNoteRow.add(previewNote, BorderLayout.CENTER)
        previewNoteRow.isVisible = false
        controlsView.add(previewNoteRow)
        controlsView.add(licensedBox)
        // Shown instead of the licensed controls; separators become wrap points.
        lockedLink.setTextWithHyperlink("<hyperlink>Try or buy</hyperlink>")
        lockedLink.addHyperlinkListener { ScrollgrepLicense.requestLicense() }
        lockedLink.toolTipText = "<html>Opens the IDE's own license dialog for Scrollgrep, with the tabs \u201cPaid license\u201d and \u201cStart trial\u201d. Its words are JetBrains', for example \u201cSubscription\u201d.</html>"
        lockedLabel.isOpaque = false
        lockedLabel.alignmentX = LEFT_ALIGNMENT
        lockedLabel.border = JBUI.Borders.emptyBottom(4)
        lockedLabel.add(JBLabel(AllIcons.Ide.Readonly))
        // lockedWords keeps "$12 once" as one word, so each label added here is one word of the
        // sentence.
        for (word in lockedWords("Links, scopes, patterns, alerts: \$12 once.")) lockedLabel.add(JBLabel(word))
        lockedLabel.add(lockedLink)
        // Non-breaking spaces keep the parenthesised clause on one line inside the wrap layout.
        val dialogClause = JBLabel(LOCKED_DIALOG_CLAUSE.replace(' ', '\u00A0'))
        dialogClause.foreground = Palette.hintForeground
        lockedLabel.add(dialogClause)
        lockedLabel.toolTipText =
            "Links, command scope, context, extra patterns, presets and alerts need a license: \$12 once, same for personal and commercial use."
        lockedLabel.accessibleContext.accessibleName =
            "Links, scopes, patterns, alerts: \$12 once. Try or buy (IDE license dialog: Start trial)"
        controlsView.add(lockedLabel)

        previewLink.setTextWithHyperlink("<hyperlink>Preview</hyperlink>")
        previewLink.addHyperlinkListener { LicensedPreview.getInstance(project).open() }
        previewLink.toolTipText = PREVIEW_TOOLTIP
        previewLinkRow.layout = WrapLayout(FlowLayout.LEFT, JBUI.scale(4), 0)
        // Each word of the lead is its own label, so the row wraps between words and ends with the
        // Preview link.
        for (word in PREVIEW_LEAD.split(' ')) {
            previewLinkRow.add(JBLabel(word))
        }
        previewLinkRow.add(previewLink)
        controlsView.add(previewLinkRow)
        controlsScroll.border = JBUI.Borders.empty(0, 8)
        controlsScroll.isOpaque = false
        controlsScroll.viewport.isOpaque = false
        controlsScroll.verticalScrollBar.unitIncrement = JBUI.scale(16)

        tabLabel.foreground = Palette.hintForeground
        statusRow.isOpaque = false
        statusRow.border = JBUI.Borders.empty(2, 8, 4, 8)
        statusRow.add(statusLabel)
        statusRow.add(tabLabel)
        // Error text is red (see showMessage).
        messageLabel.foreground = JBColor.RED
        messageLabel.isVisible = false
        noticesPanel.isOpaque = false
        noticesPanel.border = JBUI.Borders.empty(2, 8, 2, 8)
        idleHint.text = IDLE_HINT
        idleHint.foreground = Palette.hintForeground
        // Rows created with hideWhenEmpty carry the scrollgrep.hideWhenEmpty client property;
        // idleRow is kept so updateIdleHint can toggle it.
        idleRow = row(BorderLayout(), hideWhenEmpty = true)
        idleRow!!.add(idleHint, BorderLayout.CENTER)
        noticesPanel.add(idleRow!!)
        row(BorderLayout(), hideWhenEmpty = true).also { it.add(messageLabel, BorderLayout.CENTER) }.let { noticesPanel.add(it) }
        regexHintSentence.foreground = Palette.hintForeground
        regexHintLabel.addHyperlinkListener { turnOnRegex() }
        regexHintRow.add(regexHintSentence)
        regexHintRow.add(regexHintLabel)
        regexHintRow.isVisible = false
        noticesPanel.add(regexHintRow)
        gapLabel.icon = AllIcons.General.Warning
        gapLabel.isVisible = false
        gapLink.isVisible = false
        gapLink.addHyperlinkListener { useJediTerm() }
        row(BorderLayout(), hideWhenEmpty = true).also { it.add(gapLabel, BorderLayout.CENTER) }.let { noticesPanel.add(it) }
        row(BorderLayout(), hideWhenEmpty = true).also { it.add(gapLink, BorderLayout.CENTER) }.let { noticesPanel.add(it) }
        gapNote.isVisible = false
        gapNote.foreground = Palette.hintForeground
        row(BorderLayout(), hideWhenEmpty = true).also { it.add(gapNote, BorderLayout.CENTER) }.let { noticesPanel.add(it) }
        trimmedLabel.icon = AllIcons.General.Information
        trimmedLabel.isVisible = false
        trimmedLabel.toolTipText = TRIMMED_TOOLTIP
        row(BorderLayout(), hideWhenEmpty = true).also { it.add(trimmedLabel, BorderLayout.CENTER) }.let { noticesPanel.add(it) }
        // Rows use the editor font, one line each.
        val editorFont = EditorColorsManager.getInstance().globalScheme.getFont(EditorFontType.PLAIN)
        resultsList.font = editorFont
        resultsList.cellRenderer = renderer
        resultsList.selectionMode = ListSelectionModel.SINGLE_SELECTION
        resultsList.emptyText.text = EMPTY_NO_FILTER
        resultsList.accessibleContext.accessibleName = "Scrollgrep results"
        // All rows share one fixed height, the font height plus 4 scaled pixels. The same value
        // sets the minimum results height and the bottom tolerance in isAtBottom.
        resultsList.fixedCellHeight = resultsList.getFontMetrics(editorFont).height + JBUI.scale(4)
        // A single left click opens the link under the pointer. When unlicensed, clicking a line
        // that contains link text explains why nothing opens.
        resultsList.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                if (e.button == MouseEvent.BUTTON1 && e.clickCount == 1) {
                    val link = linkAt(e.point)
                    if (link != null) {
                        navigate(link, RelativePoint(e))
                    } else if (lockedLinkAt(e.point)) {
                        showMessage(LINKS_LOCKED_TEXT, false)
                    }
                }
            }
        })
        // The hand cursor appears only over a resolved link, so it stays the default while
        // unlicensed or before an asynchronous resolution finishes.
        resultsList.addMouseMotionListener(object : MouseAdapter() {
            override fun mouseMoved(e: MouseEvent) {
                resultsList.cursor = if (linkAt(e.point) != null) Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                else Cursor.getDefaultCursor()
            }
        })
        // Enter opens the first link of the selected line; with several files, the chooser then
        // opens in the focus center because no point is passed.
        resultsList.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode == KeyEvent.VK_ENTER) {
                    val row = resultsList.selectedValue as? LineRow ?: return
                    linksFor(row).firstOrNull()?.let { navigate(it, null) }
                    e.consume()
                }
            }
        })
        scroll.border = JBUI.Borders.customLine(JBColor.border(), 1, 0, 0, 0)
        // Dragging the scrollbar to the bottom resumes following the tail; dragging away stops it.
        scroll.verticalScrollBar.addAdjustmentListener { if (it.valueIsAdjusting) following = isAtBottom() }

        bodyPanel.isOpaque = false
        // The two lambdas read fixedCellHeight during layout. The first gives the minimum results
        // height, six rows plus 8 scaled pixels; the second gives one row.
        bodyPanel.layout = BodyLayout(
            head,
            controlsScroll,
            controlsView,
            statusRow,
            scroll,
            noticesPanel,
            { MIN_RESULT_ROWS * resultsList.fixedCellHeight + JBUI.scale(8) },
            { resultsList.fixedCellHeight },
        )
        bodyPanel.add(head)
        bodyPanel.add(controlsScroll)
        bodyPanel.add(statusRow)
        bodyPanel.add(noticesPanel)
        bodyPanel.add(scroll)
        add(bodyPanel, BorderLayout.CENTER)

        // Esc anywhere in the panel returns focus to the Terminal; the action is registered on
        // this panel and removed with it.
        object : DumbAwareAction("Back to Terminal") {
            override fun actionPerformed(e: AnActionEvent) {
                controller.focusTerminal()
            }
        }.registerCustomShortcutSet(CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)), this, this)
    }

    /** Splits [text] into words, keeping the price together. */
    private fun lockedWords(text: String): List<String> =
        text.replace("\$12 once.", "\$12 once".replace(' ', '\u00A0') + ".").split(' ')

    /**
     * A left-aligned wrapping row with 8 scaled pixels between components.
     */
    private fun flowRow(vararg comps: JComponent): JPanel =
        row(WrapLayout(FlowLayout.LEFT, JBUI.scale(8), 0)).apply {
            comps.forEach { add(it) }
        }

    /**
     * Every row is transparent, left-aligned and has 4 scaled pixels below it.
     */
    private fun row(layout: LayoutManager, hideWhenEmpty: Boolean = false): JPanel =
        JPanel(layout).apply {
            isOpaque = false
            alignmentX = LEFT_ALIGNMENT
            border = JBUI.Borders.emptyBottom(4)
            if (hideWhenEmpty) putClientProperty(ColumnLayout.HIDE_WHEN_EMPTY, true)
        }

    /**
     * Rebinds the panel to a tab, or to none for null. A repeat call for the same tab returns
     * early only while its session is alive, so a disposed session is replaced. The old binding is
     * undone first: its disposable, its rows listener and any running refilter. A new session gets
     * a disposable owned by both sides, the current filter if it differs, and context from state
     * only when licensed. It also gets All output as scope before the listener is added.
     */
    fun bind(tab: TerminalToolWindowTab?) {
        if (tab === boundTab && session?.disposed == false) return
        sessionDisposable?.let { Disposer.dispose(it) }
        sessionDisposable = null
        session?.engine?.removeRowsListener(engineListener)
        cancelRefilter()
        val previous = session
        boundTab = tab
        val s = tab?.let { controller.sessionFor(it) }
        session = s
        if (s != null) {
            val d = Disposer.newDisposable("Scrollgrep panel binding")
            Disposer.register(this, d)
            sessionDisposable = d
            s.addChangeListener(d) {
                refreshScopeItems()
                refreshStatus()
            }
            // Compared by identity, so an engine already holding this exact filter object is not
            // refiltered.
            if (s.engine.filter !== currentFilter) startRefilter(s, currentFilter)
            val licensed = licensedHere()
            s.engine.contextLines = if (licensed) state.contextLines else 0
            // Every binding starts at All output; refreshScopeItems below may then move the engine
            // to the scope still selected in the combo, if that scope exists in this session and
            // the panel is licensed.
            if (s.engine.scope != Scope.AllOutput) s.engine.scope = Scope.AllOutput
        }
        resultsModel.setEngine(s?.engine)
        s?.engine?.addRowsListener(engineListener)
        // The license state can differ per tab, because a preview only covers its own tab.
        if (licensedHere() != licensedShown) {
            refreshLicensedUi()
            applyFilterNow()
        }
        updateCellWidth()
        // Binding always resumes following, so the list opens at the newest row.
        following = true
        scrollToEndIfFollowing()
        refreshScopeItems()
        refreshStatus()
        // The previous session goes to controller.release only when the current filter is empty.
        if (previous != null && previous !== s && currentFilter.isEmpty()) controller.release(previous)
    }

    /**
     * Sets the text and clears every toggle under loadingUi, so no debounced apply is scheduled,
     * then applies once right away.
     */
    fun startPreviewFilter(text: String) {
        loadingUi = true
        try {
            filterField.text = text
            matchCase.isSelected = false
            words.isSelected = false
            regex.isSelected = false
            invert.isSelected = false
        } finally {
            loadingUi = false
        }
        applyFilterNow()
    }

    fun focusFilterField() {
        filterField.selectAll()
        filterField.requestFocusInWindow()
    }

    /**
     * rowOfLine returns a negative index when the line is not among the current rows. On success
     * following stops, so new output does not scroll the selected line away.
     */
    fun selectLine(lineIndex: Long): Boolean {
        val row = session?.engine?.rowOfLine(lineIndex) ?: -1
        if (row < 0) {
            showMessage(
                "That line is not in the results: the current filter hides it, or it is older than the history limit.",
                false,
            )
            return false
        }
        following = false
        resultsList.selectedIndex = row
        resultsList.ensureIndexIsVisible(row)
        resultsList.requestFocusInWindow()
        return true
    }

    /**
     * Each call cancels the pending one: typing "abc" quickly applies once, 120 ms after the "c".
     */
    internal fun scheduleApply() {
        alarm.cancelAllRequests()
        alarm.addRequest({ applyFilterNow() }, 120)
    }

    /**
     * Index 0 is always the filter field, with color 0. Extra rows count only when includeExtras
     * is true, by default only when licensedHere(); saveToState passes true so an unlicensed panel
     * still stores them.
     */
    fun currentSpecs(includeExtras: Boolean = licensedHere()): List<PatternSpec> {
        val main = PatternSpec(
            filterField.text,
            matchCase.isSelected,
            words.isSelected,
            regex.isSelected,
            if (invert.isSelected) PatternMode.EXCLUDE else PatternMode.INCLUDE,
            0,
        )
        return if (includeExtras) listOf(main) + extraRows.map { it.spec() } else listOf(main)
    }

    /**
     * Cancels any pending debounced apply, because this call already reads the latest fields.
     * Outlines are cleared first; an invalid compile then outlines only the failing pattern and
     * shows a red message, while currentFilter and the results stay as they were. A good compile
     * shows its first warning or clears the message, stores the filter, resumes following and
     * refilters the bound session. Both outcomes save the patterns and refresh the status.
     */
    fun applyFilterNow() {
        alarm.cancelAllRequests()
        val specs = currentSpecs()
        markInvalid(null)
        when (val r = CompiledFilter.compile(specs)) {
            is FilterCompileResult.Invalid -> {
                markInvalid(r.patternIndex)
                invalidMessage = "Invalid regular expression: " + r.message + ". Results unchanged."
                showMessage(invalidMessage!!, true)
            }
            is FilterCompileResult.Ok -> {
                invalidMessage = null
                // Passing null when there are no warnings hides any earlier message, such as a
                // preset notice.
                showMessage(r.filter.getWarnings().firstOrNull())
                currentFilter = r.filter
                following = true
                session?.let { startRefilter(it, r.filter) }
                scrollToEndIfFollowing()
            }
        }
        saveToState()
        refreshStatus()
    }

    /**
     * Any earlier job is cancelled first. When startFilter returns null there is no background
     * work and nothing is scheduled. Otherwise compute runs on refilterExecutor, and the result is
     * applied on the EDT only if that job is still current and the session is not disposed.
     * ModalityState.any lets it finish while a modal dialog is open.
     */
    private fun startRefilter(s: TabSession, f: CompiledFilter) {
        cancelRefilter()
        // The budget is passed in nanoseconds.
        val job = s.engine.startFilter(f, SYNC_FILTER_MS * 1_000_000L) ?: return
        refilter = job
        refilterInFlight = true
        refilterExecutor.execute {
            // When compute returns false, nothing is posted to the EDT for this job.
            if (!job.compute()) return@execute
            ApplicationManager.getApplication().invokeLater({
                // A later startRefilter or cancelRefilter replaced this job, so its result is
                // dropped.
                if (refilter !== job) return@invokeLater
                refilter = null
                refilterInFlight = false
                // When finishFilter returns false, the view stays as it is.
                if (!s.disposed && s.engine.finishFilter(job)) {
                    scrollToEndIfFollowing()
                    refreshStatus()
                }
            }, ModalityState.any())
        }
    }

    /**
     * Sets the cancelled flag for the running job to observe and forgets the job at once, so a
     * result it still posts fails the identity check in startRefilter.
     */
    private fun cancelRefilter() {
        refilter?.cancelled = true
        refilter = null
        refilterInFlight = false
    }

    /** Outlines the pattern at [index] (0 is the filter field) as an error; null clears all. */
    private fun markInvalid(index: Int?) {
        // Index i + 1 belongs to extraRows[i]: index 2 outlines the second extra row, 0 the filter
        // field, and null none.
        filterField.putClientProperty("JComponent.outline", if (index == 0) "error" else null)
        extraRows.forEachIndexed { i, r ->
            r.field.putClientProperty("JComponent.outline", if (index == i + 1) "error" else null)
        }
        filterField.repaint()
        extraRows.forEach { it.field.repaint() }
    }

    fun isFieldMarkedInvalid(): Boolean = filterField.getClientProperty("JComponent.outline") == "error"

    /**
     * Stores all patterns, extras included, whatever the license state, and lets WatchService pick
     * up changed Watch flags.
     */
    private fun saveToState() {
        state.setPatterns(currentSpecs(true))
        WatchService.getInstance(project).patternsChanged()
    }

    /**
     * Runs once from init, before the first applyFilterNow, and fills the fields, the context and
     * the preset list from project state.
     */
    private fun loadPatternsFromState() {
        loadSpecs(state.patterns())
        contextSpinner.value = state.contextLines
        refreshPresets()
    }

    fun loadPatterns(specs: List<PatternSpec>) {
        loadSpecs(specs)
        applyFilterNow()
    }

    /**
     * Fills the fields under loadingUi and replaces every extra row. An empty list gives an empty
     * filter field, and at most seven extra specs are kept, so ten specs load as the field plus
     * seven rows. The removal iterates over a copy because removeRowComponent changes extraRows.
     */
    private fun loadSpecs(specs: List<PatternSpec>) {
        loadingUi = true
        try {
            val main = specs.firstOrNull() ?: PatternSpec("")
            filterField.text = main.text
            matchCase.isSelected = main.matchCase
            words.isSelected = main.wholeWord
            regex.isSelected = main.regex
            invert.isSelected = main.mode == PatternMode.EXCLUDE
            extraRows.toList().forEach { removeRowComponent(it) }
            specs.drop(1).take(7).forEach { addRowComponent(it) }
        } finally {
            loadingUi = false
        }
        patternsBox.revalidate()
    }

    /**
     * Refuses when unlicensed, or when seven extra rows already exist, which with the filter field
     * makes eight. A new row takes the lowest free color from 1 to 7, for example 2 when 0, 1 and
     * 3 are used, and 1 when all are taken; a passed spec keeps its own color. Scrolling waits for
     * invokeLater so the row has bounds after layout.
     */
    fun addPattern(spec: PatternSpec? = null): Boolean {
        if (!licensedHere()) {
            showMessage("Extra patterns need a license: \$12 once. Try or buy is under the filter.", false)
            return false
        }
        if (extraRows.size + 1 >= CompiledFilter.MAX_PATTERNS) {
            showMessage(NINTH_PATTERN_MESSAGE, true)
            return false
        }
        val used = (listOf(0) + extraRows.map { it.colorIndex }).toSet()
        val color = (1 until 8).firstOrNull { it !in used } ?: 1
        val row = addRowComponent(spec ?: PatternSpec("", colorIndex = color))
        patternsBox.revalidate()
        revalidate()
        ApplicationManager.getApplication()
            .invokeLater({ patternsBox.scrollRectToVisible(row.bounds) }, ModalityState.any())
        row.field.requestFocusInWindow()
        applyFilterNow()
        return true
    }

    /**
     * Clears any message, then applies without the removed row.
     */
    fun removePattern(row: PatternRowPanel) {
        removeRowComponent(row)
        patternsBox.revalidate()
        revalidate()
        repaint()
        showMessage(null)
        applyFilterNow()
    }

    /**
     * Appends to extraRows and to the box in the same order, which keeps extraRows[i] at pattern
     * index i + 1.
     */
    private fun addRowComponent(spec: PatternSpec): PatternRowPanel {
        val r = PatternRowPanel(spec)
        extraRows.add(r)
        patternsBox.add(r)
        patternsHelpRow.isVisible = true
        return r
    }

    private fun removeRowComponent(r: PatternRowPanel) {
        extraRows.remove(r)
        patternsBox.remove(r)
        patternsHelpRow.isVisible = extraRows.isNotEmpty()
    }

    /**
     * Rebuilds the model as "(none)" followed by the saved names. It selects the stored preset if
     * it still exists, otherwise "(none)", and enables Delete only for a real preset.
     */
    private fun refreshPresets() {
        loadingUi = true
        try {
            val names = state.presetNames()
            presetCombo.model = DefaultComboBoxModel((listOf(NO_PRESET) + names).toTypedArray())
            presetCombo.selectedItem = state.selectedPreset?.takeIf { it in names } ?: NO_PRESET
            deletePresetButton.isEnabled = presetCombo.selectedItem != NO_PRESET
        } finally {
            loadingUi = false
        }
    }

    /**
     * Offers the selected preset name as the default; cancelling returns null, and a blank name is
     * ignored.
     */
    private fun askAndSavePreset() {
        val current = (presetCombo.selectedItem as? String)?.takeIf { it != NO_PRESET } ?: ""
        val name = Messages.showInputDialog(project, "Name for these patterns:", "Save Scrollgrep Preset", null,
            current, null) ?: return
        if (name.isBlank()) return
        savePreset(name)
    }

    /**
     * Does nothing unless licensed. The raw name goes to state, while the message shows it
     * trimmed.
     */
    fun savePreset(name: String) {
        if (!licensedHere()) return
        state.savePreset(name, currentSpecs(true))
        refreshPresets()
        showMessage("Preset \u201c" + name.trim() + "\u201d saved for this project.", false)
    }

    /**
     * A null name selects "(none)", which only clears the stored selection.
     */
    fun choosePreset(name: String?) {
        presetCombo.selectedItem = name ?: NO_PRESET
        presetChosen()
    }

    /**
     * The choice is stored even for "(none)", as null. An unknown name leaves the fields
     * untouched; a known one replaces all patterns and applies them.
     */
    private fun presetChosen() {
        val name = (presetCombo.selectedItem as? String)?.takeIf { it != NO_PRESET }
        state.selectedPreset = name
        deletePresetButton.isEnabled = name != null
        if (name == null) return
        val specs = state.preset(name) ?: return
        loadSpecs(specs)
        applyFilterNow()
    }

    private fun deleteSelectedPreset() {
        val name = (presetCombo.selectedItem as? String)?.takeIf { it != NO_PRESET } ?: return
        state.deletePreset(name)
        refreshPresets()
        showMessage("Preset \u201c$name\u201d deleted.", false)
    }

    /**
     * Rebuilds the scope list: All output always, and Last command plus every command, newest
     * first, only when the shell integration is available. The previous choice survives if its
     * scope is still listed, so Command(5) stays selected while command 5 is kept and falls back
     * to All output afterwards. The engine follows the choice only when licensed.
     */
    private fun refreshScopeItems() {
        val s = session
        updatingScope = true
        try {
            val previous = scopeCombo.selectedItem as? ScopeItem
            val items = ArrayList<ScopeItem>()
            items.add(ScopeItem("All output", Scope.AllOutput))
            val integration = s?.integration
            if (s != null && integration == Integration.Available) {
                items.add(ScopeItem("Last command", Scope.LastCommand))
                // Newest command first.
                s.engine.commands.asReversed().forEach {
                    items.add(ScopeItem(commandLabel(it), Scope.Command(it.id)))
                }
            }
            scopeCombo.model = DefaultComboBoxModel(items.toTypedArray())
            val keep = items.firstOrNull { it.scope == previous?.scope } ?: items.first()
            scopeCombo.selectedItem = keep
            // Without the integration available, the combo is disabled and holds only All output.
            scopeCombo.isEnabled = integration == Integration.Available
            // integrationLabel explains why commands are missing, or that the integration has not
            // reported yet.
            when (integration) {
                is Integration.Unavailable -> {
                    integrationLabel.text = integration.reason
                    integrationLabel.isVisible = true
                }
                Integration.Pending -> {
                    integrationLabel.text = "Waiting for the shell integration\u2026"
                    integrationLabel.isVisible = true
                }
                else -> integrationLabel.isVisible = false
            }
            if (s != null && keep.scope != s.engine.scope && licensedHere()) s.engine.scope = keep.scope
        } finally {
            updatingScope = false
        }
    }

    /**
     * Changing the combo while unlicensed does not reach the engine. A new scope resumes
     * following, so the list shows the newest rows of that scope.
     */
    private fun applyScope() {
        val item = scopeCombo.selectedItem as? ScopeItem ?: return
        if (!licensedHere()) return
        following = true
        session?.engine?.scope = item.scope
        scrollToEndIfFollowing()
        refreshStatus()
    }

    /**
     * Returns false when no listed item has that scope, for example Last command before the
     * integration is available.
     */
    fun selectScope(scope: Scope): Boolean {
        val model = scopeCombo.model
        for (i in 0 until model.size) {
            if (model.getElementAt(i).scope == scope) {
                scopeCombo.selectedIndex = i
                applyScope()
                return true
            }
        }
        return false
    }

    fun scopeItems(): List<ScopeItem> =
        (0 until scopeCombo.model.size).map { scopeCombo.model.getElementAt(it) }

    /**
     * The value is saved in state in every case; the engine takes it only while licensed and
     * otherwise stays at 0.
     */
    private fun applyContext() {
        val n = (contextSpinner.value as Int).coerceIn(0, FilterEngine.MAX_CONTEXT)
        state.contextLines = n
        if (licensedHere()) session?.engine?.contextLines = n
        refreshStatus()
    }

    /**
     * True with a license, or for a tab the preview currently allows.
     */
    fun licensedHere(): Boolean =
        ScrollgrepLicense.isLicensed() || LicensedPreview.getInstance(project).allows(boundTab)

    /**
     * Shows either licensedBox or lockedLabel. The Preview link appears only when unlicensed,
     * outside a preview tab, and when the preview is offered. The preview note appears in a
     * preview tab, reading PREVIEW_ON while the preview still allows the tab and PREVIEW_ENDED
     * once it does not. Without a license the engine falls back to context 0 and All output, and
     * the controls return to the top because their height changes.
     */
    fun refreshLicensedUi() {
        val licensed = licensedHere()
        licensedShown = licensed
        licensedBox.isVisible = licensed
        lockedLabel.isVisible = !licensed
        val preview = LicensedPreview.getInstance(project)
        val inPreviewTab = !ScrollgrepLicense.isLicensed() && preview.isPreviewTab(boundTab)
        previewLink.isVisible = !licensed && !inPreviewTab && LicensedPreview.isOffered()
        previewLinkRow.isVisible = previewLink.isVisible
        previewNote.isVisible = inPreviewTab
        previewNoteRow.isVisible = inPreviewTab
        previewNote.text = if (licensed) PREVIEW_ON else PREVIEW_ENDED
        previewNote.toolTipText = if (licensed) PREVIEW_ON_TOOLTIP else null
        val e = session?.engine
        if (e != null) {
            e.contextLines = if (licensed) state.contextLines else 0
            if (!licensed && e.scope != Scope.AllOutput) e.scope = Scope.AllOutput
        }
        resultsList.repaint()
        controlsScroll.viewport.viewPosition = Point(0, 0)
        revalidate()
    }

    /**
     * Called by the engine for every row change.
     */
    private fun onRowsChanged() {
        updateCellWidth()
        scrollToEndIfFollowing()
        refreshStatus()
    }

    /**
     * Counts as the bottom within one row: with maximum 1000, 400 visible and 20-pixel rows, any
     * value from 580 up does.
     */
    private fun isAtBottom(): Boolean {
        val bar = scroll.verticalScrollBar
        return bar.value + bar.visibleAmount >= bar.maximum - resultsList.fixedCellHeight
    }

    private fun scrollToEndIfFollowing() {
        if (!following) return
        val n = resultsModel.size
        if (n > 0) resultsList.ensureIndexIsVisible(n - 1)
    }

    /**
     * Sizes every cell for the longest line, up to MAX_RENDERED_CHARS, using the width of "m". For
     * example, 80 characters at 8 pixels give 640 pixels plus 24 scaled pixels, and the result is
     * never below 100 scaled pixels.
     */
    private fun updateCellWidth() {
        val fm = resultsList.getFontMetrics(resultsList.font)
        val chars = min(resultsModel.maxChars, MAX_RENDERED_CHARS)
        resultsList.fixedCellWidth = max(chars * fm.charWidth('m') + JBUI.scale(24), JBUI.scale(100))
    }

    /**
     * Rewrites the tab name, the empty-list text and the status line, then the regex hint and the
     * notices; it runs after every apply, row change and session change.
     */
    fun refreshStatus() {
        val s = session
        val e = s?.engine
        tabLabel.text = boundTab?.content?.displayName?.let { "Tab: $it" } ?: ""
        // "No matching lines" needs a bound engine, a finished filter and a non-empty filter;
        // otherwise the prompt to type a filter shows.
        resultsList.emptyText.text =
            if (e != null && !e.isFiltering && !currentFilter.isEmpty()) EMPTY_NO_MATCH else EMPTY_NO_FILTER
        statusLabel.text = when {
            e == null && controller.onlyClassicTabs() ->
                "Scrollgrep needs the Reworked terminal engine (Settings | Tools | Terminal)."
            e == null -> "Open a Terminal tab to filter it."
            // The count is the engine's endLine minus firstLine: firstLine 100 and endLine 101
            // give one line.
            e.isFiltering -> String.format("Filtering %,d lines\u2026", e.endLine - e.firstLine)
            currentFilter.isEmpty() -> {
                val n = e.endLine - e.firstLine
                if (n == 1L) "1 line in this tab" else String.format("%,d lines in this tab", n)
            }
            else -> buildString {
                append(if (e.matchCount == 1) "1 matching line" else String.format("%,d matching lines", e.matchCount))
                // Matches dropped at the limit and skipped output are noted after the count, and a
                // narrowed scope adds the command's exit state.
                if (e.droppedMatches > 0L) append(String.format(" (%,d older dropped at the limit)", e.droppedMatches))
                if (e.gapCount > 0) append(" \u00b7 some lines missing")
                val sc = e.scope
                if (sc != Scope.AllOutput) {
                    val cmd = when (sc) {
                        Scope.LastCommand -> e.commands.lastOrNull()
                        is Scope.Command -> e.commands.firstOrNull { it.id == sc.id }
                        else -> null
                    }
                    if (cmd != null) append(" \u00b7 ").append(exitText(cmd))
                }
            }
        }
        // The hint is split at "<hyperlink>": the sentence becomes a plain label and the rest the
        // clickable link.
        val hint = regexHint()
        if (hint != null) {
            regexHintSentence.text = hint.substringBefore("<hyperlink>").trim()
            regexHintLabel.setTextWithHyperlink("<hyperlink>" + hint.substringAfter("<hyperlink>"))
        }
        regexHintLabel.isVisible = hint != null
        regexHintSentence.isVisible = hint != null
        regexHintRow.isVisible = hint != null
        refreshGapNotice()
        refreshTrimmedNotice()
        updateIdleHint()
    }

    /**
     * The idle hint shows only when none of the message, regex hint, gap or trimmed rows is
     * visible.
     */
    private fun updateIdleHint() {
        val busy = messageLabel.isVisible || regexHintRow.isVisible || gapLabel.isVisible || trimmedLabel.isVisible
        idleRow?.isVisible = !busy
        bodyPanel.revalidate()
    }

    /**
     * ghosttyOn() has three results. True shows the switch link; false shows the texts for a
     * completed switch; null shows the default texts with the note instead of a link. Visibility
     * is updated before the early return even when there are no gaps.
     */
    private fun refreshGapNotice() {
        val gaps = session?.engine?.gapCount ?: 0
        val ghostty = TerminalEmulatorSwitch.ghosttyOn()
        val offer = gaps > 0 && ghostty == true
        gapLabel.isVisible = gaps > 0
        gapLink.isVisible = offer
        gapNote.isVisible = gaps > 0 && !offer
        updateIdleHint()
        if (gaps == 0) return
        gapLabel.text = html(if (ghostty == false) GAP_TEXT_SWITCHED else GAP_TEXT)
        if (offer) {
            gapLink.setTextWithHyperlink(GAP_LINK)
        } else {
            gapNote.text = if (ghostty == false) GAP_NOTE_SWITCHED else GAP_NOTE
        }
        for (c in listOf<JComponent>(gapLabel, gapLink, gapNote)) {
            c.toolTipText = GAP_TOOLTIP
        }
    }

    /**
     * Hidden when the session reports no dropped lines, or when there is no session.
     */
    private fun refreshTrimmedNotice() {
        val dropped = session?.droppedBeforeOpen ?: 0L
        trimmedLabel.isVisible = dropped > 0L
        if (dropped > 0L) trimmedLabel.text = html(trimmedText(dropped))
    }

    /**
     * Plain text of the trimmed notice, or null while it is hidden.
     */
    fun trimmedNoticeText(): String? =
        if (!trimmedLabel.isVisible) null else trimmedText(session?.droppedBeforeOpen ?: 0L)

    /**
     * Rebuilds the gap notice as plain text with the same choices as refreshGapNotice, removes the
     * hyperlink tags, and joins the two parts with " / ".
     */
    fun gapNoticeText(): String? {
        if (!gapLabel.isVisible) return null
        val first = if (TerminalEmulatorSwitch.ghosttyOn() == false) GAP_TEXT_SWITCHED else GAP_TEXT
        val second = if (gapLink.isVisible) {
            GAP_LINK.replace(Regex("</?hyperlink>"), "")
        } else {
            if (TerminalEmulatorSwitch.ghosttyOn() == false) GAP_NOTE_SWITCHED else GAP_NOTE
        }
        return "$first / $second"
    }

    /**
     * Acts only while ghosttyOn() is true; the refresh then shows the texts for a completed
     * switch.
     */
    fun useJediTerm() {
        if (TerminalEmulatorSwitch.ghosttyOn() != true) return
        TerminalEmulatorSwitch.useJediTerm()
        refreshGapNotice()
    }

    /** Suggests Regex when a plain-text filter with regex characters matches nothing. */
    fun regexHint(): String? {
        // Returns a hint only when all of these hold: the filter has finished with no matches, and
        // it is a plain-text, non-inverted filter that compiled. No extra pattern text may be in
        // use while licensed. For "a|b" with Regex off and zero matches, the hint names "|", the
        // first such character in the text.
        val e = session?.engine ?: return null
        if (e.isFiltering || currentFilter.isEmpty() || e.matchCount != 0) return null
        if (regex.isSelected || invert.isSelected || invalidMessage != null) return null
        if (licensedHere() && extraRows.any { it.field.text.isNotEmpty() }) return null
        val c = filterField.text.firstOrNull { it in REGEX_HINT_CHARS } ?: return null
        return "Regex is off: \u201c$c\u201d is matched as typed. <hyperlink>Turn on Regex</hyperlink>"
    }

    /**
     * Applies at once and returns focus to the field so typing continues.
     */
    fun turnOnRegex() {
        regex.isSelected = true
        applyFilterNow()
        filterField.requestFocusInWindow()
    }

    /**
     * Plain text of the shown hint, recomputed from regexHint with its tags removed.
     */
    fun regexHintText(): String? {
        if (!regexHintLabel.isVisible) return null
        return regexHint()?.replace("<hyperlink>", "")?.replace("</hyperlink>", "")
    }

    /**
     * A null text hides the label; the plain text, or null, is stored for messageText.
     */
    fun showMessage(text: String?, error: Boolean = false) {
        messageLabel.text = text ?: ""
        messageLabel.foreground = if (error) JBColor.RED else Palette.hintForeground
        messageLabel.isVisible = text != null
        messageLabel.putClientProperty(MESSAGE_PLAIN_KEY, text)
        updateIdleHint()
    }

    fun messageText(): String? = messageLabel.getClientProperty(MESSAGE_PLAIN_KEY) as String?

    @Suppress("UNCHECKED_CAST")
    fun linksFor(row: LineRow): List<ResolvedLink> {
        // Called while painting, so it never waits. When unlicensed it returns none, and a cached
        // list is returned as is. In synchronous mode the line is resolved inline, and an
        // exception caches an empty list. Otherwise a line with no link candidates caches an empty
        // list at once. Any other line is resolved in a non-blocking read action after indexing,
        // once per pending row; the call returns empty now and repaints when links arrive.
        if (!licensedHere()) return emptyList()
        (row.linkCache as? List<ResolvedLink>)?.let { return it }
        val dir = session?.directoryForLine(row.lineIndex)
        if (synchronousLinks) {
            val links = try {
                resolver.resolveLine(row.text, dir)
            } catch (e: Exception) {
                emptyList()
            }
            row.linkCache = links
            return links
        }
        if (LinkFinder.find(row.text).isEmpty()) {
            row.linkCache = emptyList<ResolvedLink>()
            return emptyList()
        }
        if (pendingLinks.add(row)) {
            // expireWith(this) drops the result once the panel is disposed; linkExecutor runs
            // these jobs one at a time.
            ReadAction.nonBlocking<List<ResolvedLink>> { resolver.resolveLine(row.text, dir) }
                .inSmartMode(project)
                .expireWith(this)
                .finishOnUiThread(ModalityState.any()) { links ->
                    row.linkCache = links
                    pendingLinks.remove(row)
                    if (links.isNotEmpty()) resultsList.repaint()
                }
                .submit(linkExecutor)
        }
        return emptyList()
    }

    /**
     * locationToIndex also returns the nearest row for points below the last one, so the cell
     * bounds must contain the point.
     */
    private fun lockedLinkAt(p: Point): Boolean {
        if (licensedHere()) return false
        val idx = resultsList.locationToIndex(p)
        if (idx < 0) return false
        val bounds = resultsList.getCellBounds(idx, idx) ?: return false
        if (!bounds.contains(p)) return false
        val row = resultsModel.getElementAt(idx) as? LineRow ?: return false
        return LinkFinder.find(row.text).isNotEmpty()
    }

    /**
     * Uses the same bounds check as lockedLinkAt; a row without resolved links returns null before
     * any layout work.
     */
    private fun linkAt(p: Point): ResolvedLink? {
        val idx = resultsList.locationToIndex(p)
        if (idx < 0) return null
        val bounds = resultsList.getCellBounds(idx, idx) ?: return null
        if (!bounds.contains(p)) return null
        val row = resultsModel.getElementAt(idx) as? LineRow ?: return null
        if (linksFor(row).isEmpty()) return null
        // Lay the renderer out for this cell so its fragments can be hit-tested.
        val comp = renderer.getListCellRendererComponent(resultsList, row, idx, false, false)
        comp.bounds = bounds
        comp.doLayout()
        // The x position is made relative to the cell. The fragment tag is the ResolvedLink that
        // renderLine passes to append, and plain text has none.
        return renderer.getFragmentTagAt(p.x - bounds.x) as? ResolvedLink
    }

    /**
     * A single file opens at once. For several files, tests can pick through chooserForTests;
     * otherwise a chooser popup opens at the click, or in the focus center when called without a
     * point.
     */
    fun navigate(link: ResolvedLink, where: RelativePoint?) {
        if (link.files.size == 1) {
            open(link.files[0], link)
            return
        }
        lastChooserFiles = link.files
        val pick = chooserForTests
        if (pick != null) {
            pick(link.files)?.let { open(it, link) }
            return
        }
        val popup = JBPopupFactory.getInstance().createPopupChooserBuilder(link.files)
            .setTitle("Open Which File?")
            .setRenderer(object : SimpleListCellRenderer<VirtualFile>() {
                override fun customize(list: JList<out VirtualFile>, value: VirtualFile?, index: Int, selected: Boolean, hasFocus: Boolean) {
                    if (value == null) return
                    text = LinkResolver.relativeLabel(project, value)
                    icon = value.fileType.icon
                }
            })
            .setItemChosenCallback { open(it, link) }
            .createPopup()
        if (where != null) popup.show(where) else popup.showInFocusCenter()
    }

    private fun open(file: VirtualFile, link: ResolvedLink) {
        val line = (link.line ?: 1) - 1
        val col = (link.column ?: 1) - 1
        OpenFileDescriptor(project, file, line.coerceAtLeast(0), col.coerceAtLeast(0)).navigate(true)
    }

    /**
     * The binding disposable is a child of this panel, so Disposer removes it; this method cancels
     * the refilter and detaches from the engine and the model.
     */
    override fun dispose() {
        cancelRefilter()
        session?.engine?.removeRowsListener(engineListener)
        resultsModel.setEngine(null)
    }

    /** One extra pattern: color, mode, text and options, with a remove button. */
    inner class PatternRowPanel(spec: PatternSpec) : JPanel() {
        /**
         * Every control of the row triggers an apply, text edits through the debounce, and spec()
         * reads them back into a PatternSpec.
         */
        val colorButton = JButton()
        val modeCombo = ComboBox<String>(arrayOf(
            "Include", "Exclude",
        ))
        val field = JBTextField(spec.text)
        val caseBox = JBCheckBox("Match case", spec.matchCase)
        val wordBox = JBCheckBox("Words", spec.wholeWord)
        val regexBox = JBCheckBox("Regex (grep -E)", spec.regex)
        val watchBox = JBCheckBox("Watch", spec.watch)
        val removeButton = JButton(AllIcons.Actions.Close)
        /**
         * Changed only through setColor; 0 is the filter field's color, and new rows start in 1 to
         * 7.
         */
        var colorIndex = spec.colorIndex
            private set

        init {
            layout = ColumnLayout()
            isOpaque = false
            alignmentX = LEFT_ALIGNMENT
            border = JBUI.Borders.emptyBottom(4)
            modeCombo.selectedIndex = if (spec.mode == PatternMode.EXCLUDE) 1 else 0
            field.emptyText.setText("Pattern")
            caseBox.toolTipText = "Match case"
            wordBox.toolTipText = "Whole words only"
            regexBox.toolTipText = "Regular expression in grep -E syntax; off: plain text"
            watchBox.toolTipText = "Notify when a matching line appears in any Terminal tab"
            removeButton.toolTipText = "Remove pattern"
            removeButton.isBorderPainted = false
            removeButton.isContentAreaFilled = false
            updateColorButton()
            colorButton.addActionListener { showColorMenu() }
            // Two rows per pattern: color, mode, text field and remove button on top; the options below.
            val head = JPanel(BorderLayout(JBUI.scale(4), 0)).apply {
                isOpaque = false
                val left = JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(4), 0))
                left.isOpaque = false
                left.add(colorButton)
                left.add(modeCombo)
                add(left, BorderLayout.WEST)
                add(field, BorderLayout.CENTER)
                add(removeButton, BorderLayout.EAST)
            }
            head.alignmentX = LEFT_ALIGNMENT
            val options = JPanel(WrapLayout(FlowLayout.LEFT, JBUI.scale(6), 0)).apply {
                isOpaque = false
                border = JBUI.Borders.emptyLeft(JBUI.scale(28))
                add(caseBox)
                add(wordBox)
                add(regexBox)
                add(watchBox)
            }
            options.alignmentX = LEFT_ALIGNMENT
            add(head)
            add(options)
            field.document.addDocumentListener(PatternRowDocumentListener(this@ScrollgrepPanel))
            modeCombo.addActionListener { if (!loadingUi) applyFilterNow() }
            for (opt in listOf(caseBox, wordBox, regexBox, watchBox)) {
                opt.addActionListener { if (!loadingUi) applyFilterNow() }
            }
            // Clicks within REMOVE_REPEAT_MS of the last accepted removal are ignored, on this row
            // or any other, so a double click removes one row.
            removeButton.addActionListener {
                val now = System.currentTimeMillis()
                if (now - lastRemoveAt >= REMOVE_REPEAT_MS) {
                    lastRemoveAt = now
                    removePattern(this@PatternRowPanel)
                }
            }
        }

        fun spec() = PatternSpec(
            text = field.text,
            matchCase = caseBox.isSelected,
            wholeWord = wordBox.isSelected,
            regex = regexBox.isSelected,
            mode = if (modeCombo.selectedIndex == 1) PatternMode.EXCLUDE else PatternMode.INCLUDE,
            colorIndex = colorIndex,
            watch = watchBox.isSelected,
        )

        /** Sets the highlight color, wrapping [index] into the palette. */
        fun setColor(index: Int) {
            // Wraps with mod, so with n palette colors n + 1 becomes 1 and -1 becomes n - 1; the
            // filter then reapplies with the new highlight color.
            colorIndex = index.mod(Palette.colors.size)
            updateColorButton()
            applyFilterNow()
        }

        /**
         * The name index wraps with mod as well, and the same text serves as tooltip and
         * accessible name.
         */
        private fun updateColorButton() {
            colorButton.icon = ColorIcon(JBUI.scale(14), Palette.color(colorIndex), true)
            colorButton.toolTipText =
                "Highlight color: " + Palette.names[colorIndex.mod(Palette.names.size)] + " (click to change)"
            colorButton.accessibleContext.accessibleName = colorButton.toolTipText
            colorButton.isBorderPainted = false
            colorButton.isContentAreaFilled = false
            colorButton.margin = JBUI.emptyInsets()
        }

        /** A popup menu of the palette colors, anchored under the swatch. */
        private fun showColorMenu() {
            // One item per palette color, each calling setColor with its index; the menu opens
            // just below the swatch.
            val menu = JPopupMenu()
            Palette.colors.forEachIndexed { i, c ->
                menu.add(JMenuItem(Palette.names[i], ColorIcon(JBUI.scale(12), c, true)).apply {
                    addActionListener { setColor(i) }
                })
            }
            menu.show(colorButton, 0, colorButton.height)
        }
    }

    /**
     * Paints the rows; a line styles its own matches and links by position. When the first match
     * lies beyond the visible width, the start of the line is cut and marked with an ellipsis.
     */
    private inner class RowRenderer : ColoredListCellRenderer<Row>() {
        /**
         * The renderer instance is reused for every cell, so font, padding and tooltip are reset
         * on each call.
         */
        override fun customizeCellRenderer(list: JList<out Row>, value: Row?, index: Int, selected: Boolean, hasFocus: Boolean) {
            font = list.font
            ipad = JBUI.insets(1, 6)
            toolTipText = null
            when (value) {
                // Grep's own block marker.
                is SeparatorRow -> append(SeparatorRow.SEPARATOR, SimpleTextAttributes.GRAYED_ATTRIBUTES)
                // In place of the lines the Terminal skipped.
                is GapRow -> append(
                    GapRow.TEXT,
                    SimpleTextAttributes(
                        SimpleTextAttributes.STYLE_ITALIC,
                        JBColor.namedColor("Label.warningForeground", JBColor(0xA36A00, 0xD9A343)),
                    ),
                )
                is LineRow -> renderLine(value, selected)
                null -> {}
            }
        }

        private fun renderLine(row: LineRow, selected: Boolean) {
            // Paints at most MAX_RENDERED_CHARS characters, starting after the elided part.
            val text = row.text.take(MAX_RENDERED_CHARS)
            val elide = elidedStart(row, text)
            // A line cut on either side shows its full text as a tooltip.
            val list = resultsList
            // Right-side clipping compares the painted width with the visible width; before layout
            // that width is 0, and only elision counts.
            val clipped = elide > 0 ||
                (list.visibleRect.width > 0 &&
                    ipad.left + list.getFontMetrics(list.font).stringWidth(text) > list.visibleRect.width)
            // The tooltip shows the whole line rather than the shortened one, capped at
            // MAX_TOOLTIP_CHARS.
            toolTipText = if (clipped) row.text.take(MAX_TOOLTIP_CHARS) else null
            if (elide > 0) append(ELLIPSIS, SimpleTextAttributes.GRAYED_ATTRIBUTES)
            val visible = text.substring(elide)
            // A blank line still gets a single space so the cell paints.
            if (visible.isEmpty()) {
                append(" ")
                return
            }
            // Holds one palette index per visible character, -1 for none; a later highlight
            // overwrites an earlier one where they overlap.
            val colors = IntArray(visible.length) { -1 }
            for (h in row.highlights) {
                // Positions shift left by the elided count and are clipped to the visible text: a
                // highlight at 50 to 55 with 30 elided paints 20 to 25.
                for (i in (h.start - elide).coerceAtLeast(0) until (h.end - elide).coerceAtMost(visible.length)) {
                    colors[i] = h.colorIndex
                }
            }
            // Empty while links resolve or while unlicensed, so the line paints without links
            // until a later repaint.
            val links = linksFor(row)
            val linkAt = arrayOfNulls<ResolvedLink>(visible.length)
            for (link in links) {
                for (i in (link.start - elide).coerceAtLeast(0) until (link.end - elide).coerceAtMost(visible.length)) {
                    linkAt[i] = link
                }
            }
            // Context lines, which are not matches, are drawn grey.
            val base = if (row.isMatch) SimpleTextAttributes.REGULAR_ATTRIBUTES else SimpleTextAttributes.GRAYED_ATTRIBUTES
            var i = 0
            while (i < visible.length) {
                var j = i + 1
                // Extends the run while both color and link stay the same. For example, "at
                // Foo.kt:12" with a link on "Foo.kt:12" and no highlight becomes two fragments.
                while (j < visible.length && colors[j] == colors[i] && linkAt[j] == linkAt[i]) j++
                val highlightBg = if (colors[i] >= 0 && !selected) Palette.color(colors[i]) else null
                val link = linkAt[i]
                // Links come first: underlined in the link color over any highlight. A selected
                // row drops the highlight background so the selection shows.
                val attrs = when {
                    link != null -> SimpleTextAttributes(highlightBg, JBUI.CurrentTheme.Link.Foreground.ENABLED, null, SimpleTextAttributes.STYLE_UNDERLINE)
                    highlightBg != null -> SimpleTextAttributes(highlightBg, base.fgColor, null, base.style)
                    else -> base
                }
                // The link is passed as the fragment tag, which linkAt reads back.
                append(visible.substring(i, j), attrs, link)
                i = j
            }
            // Marks lines longer than MAX_RENDERED_CHARS.
            if (row.text.length > MAX_RENDERED_CHARS) append(" …", SimpleTextAttributes.GRAYED_ATTRIBUTES)
        }

        /** Characters dropped from the line's left edge; 0 means the line is shown from its start. */
        private fun elidedStart(row: LineRow, text: String): Int {
            // Returns 0 in any of these cases: no highlights, a first match starting within the
            // first 12 characters or at or past the painted text, no layout yet, or a first match
            // that already ends inside the view.
            val first = row.highlights.minByOrNull { it.start } ?: return 0
            val at = first.start
            if (at <= ELIDE_LEAD_CHARS || at >= text.length) return 0
            val list = resultsList
            val width = list.visibleRect.width
            if (width <= 0) return 0 // not laid out yet
            val fm = list.getFontMetrics(list.font)
            // The first match already ends inside the visible width.
            val viewEnd = (ipad.left + fm.stringWidth(text.substring(0, min(first.end, text.length)))) <= width - JBUI.scale(8)
            if (viewEnd) return 0
            // Back up to the start of the word, at most ELIDE_WORD_CHARS characters.
            var start = at - ELIDE_LEAD_CHARS
            var steps = 0
            // Starts 12 characters before the match and backs up while inside a word, at most 40
            // steps. A match at 300 starts the cut at 288, or earlier, down to 248, if character
            // 288 is mid-word.
            while (start > 0 && steps < ELIDE_WORD_CHARS && text[start].isLetterOrDigit() && text[start - 1].isLetterOrDigit()) {
                start--
                steps++
            }
            return start
        }
    }

}
