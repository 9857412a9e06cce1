/*
 * Coordinates one project's filter panel with its terminal tabs. A single panel is created lazily
 * and rebound from tab to tab. Sessions, one per view, are created on demand and removed from the
 * map when they are disposed. open resolves a target tab, binds the panel, then activates the
 * Scrollgrep tool window and runs a selection or focus step in its callback; focusTerminal goes
 * the other way and selects the bound tab's content in the Terminal tool window. A content
 * listener on the Terminal window is installed at most once and rebinds the panel as tab content
 * changes.
 */
package com.quatebex.scrollgrep

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.terminal.frontend.toolwindow.TerminalToolWindowTab
import com.intellij.terminal.frontend.toolwindow.TerminalToolWindowTabsManager
import com.intellij.terminal.frontend.view.TerminalView
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.quatebex.scrollgrep.settings.ScrollgrepSettings
import com.quatebex.scrollgrep.terminal.TabSession
import com.quatebex.scrollgrep.ui.ScrollgrepPanel

/**
 * Hub service for one project.
 *
 * Owns:
 * - the one shared [ScrollgrepPanel] -- one instance, re-bound as focus moves,
 *   never one per tab;
 * - the registry of active [TabSession]s, keyed by [TerminalView]; and
 * - the `open(tab)` / `focusTerminal()` routing both user-facing actions need.
 */
@Service(Service.Level.PROJECT)
class ScrollgrepController(val project: Project) : Disposable {

    /**
     * LinkedHashMap keeps insertion order, so applyLimits visits sessions in the order they were
     * created.
     */
    private val sessions = LinkedHashMap<TerminalView, TabSession>()
    /**
     * Null until panel() first runs; focusTerminal and the listener callbacks read this field
     * directly so they never create a panel as a side effect.
     */
    private var panelInstance: ScrollgrepPanel? = null

    /** Whether the Terminal content listener has been installed. */
    private var terminalContentListenerInstalled = false

    /**
     * The connection takes this service as its parent disposable, so the subscription ends when
     * the controller is disposed.
     */
    init {
        // The Terminal tool window may appear after the panel exists; install the
        // content listener as soon as tool window state changes allow it.
        val connection = project.messageBus.connect(this)
        connection.subscribe(
            ToolWindowManagerListener.TOPIC,
            object : ToolWindowManagerListener {
                override fun stateChanged(toolWindowManager: ToolWindowManager) {
                    // Installation can fail while the Terminal window's content manager does not
                    // exist yet, so every state change retries it; once installed, the call
                    // returns at the flag check.
                    if (panelInstance != null) installTerminalContentListener()
                }
            },
        )
    }

    /**
     * The shared panel. Created lazily by the first thing that needs it and never
     * more than one. Registered as a disposable child so IDE shutdown is clean.
     */
    fun panel(): ScrollgrepPanel =
        panelInstance ?: ScrollgrepPanel(project, this).also {
            // Assigned before anything else can call panel() again, so later calls return this
            // same instance; registering with the controller disposes the panel along with the
            // service.
            panelInstance = it
            Disposer.register(this, it)
        }

    /** The panel if something already created it -- without creating one. */
    fun panelIfCreated(): ScrollgrepPanel? = panelInstance

    // --- tabs --------------------------------------------------------------

    /** All terminal tabs the Terminal tool window reports. */
    fun tabs(): List<TerminalToolWindowTab> =
        TerminalToolWindowTabsManager.getInstance(project).tabs

    /** The tab whose `TerminalView` is [view], if any. */
    fun tabFor(view: TerminalView): TerminalToolWindowTab? =
        tabs().firstOrNull { it.view === view }

    /** Get-or-create the [TabSession] for [tab]. */
    fun sessionFor(tab: TerminalToolWindowTab): TabSession =
        sessions.getOrPut(tab.view) {
            // getOrPut runs this block only on the first request for a view; later calls return
            // the same session, so its engine survives rebinding the panel.
            val s = TabSession(project, tab.view, tab.content)
            // Tear the session down with its tab; drop it from the registry so a
            // reopened tab gets a brand-new engine (an empty window, by design).
            Disposer.register(s) { sessionDisposed(tab) }
            s
        }

    /** The existing session for [view], or null without creating one. */
    fun existingSession(view: TerminalView): TabSession? = sessions[view]

    /**
     * True if [tab] is still listed and its content has not been disposed.
     *
     * Probing is done by registering a throwaway disposable as a child of the
     * tab's content: if the content is dead, `Disposer.tryRegister` returns
     * false and we learn so without calling any API on the disposed component.
     */
    fun isOpen(tab: TerminalToolWindowTab): Boolean {
        // Compared by identity, so only this exact tab object counts as listed, not merely an
        // equal one.
        if (tabs().none { it === tab }) return false
        val probe = Disposer.newDisposable()
        val alive = Disposer.tryRegister(tab.content, probe)
        // The probe is disposed at once whether or not registration succeeded, so no child is left
        // on a live content.
        Disposer.dispose(probe)
        return alive
    }

    /** Dispose [session]; its disposal drops it from the registry. */
    fun release(session: TabSession) {
        // The disposed guard makes a second release a no-op; the Disposer callback set in
        // sessionFor then removes the map entry.
        if (!session.disposed) Disposer.dispose(session)
    }

    /** Re-read the persisted limits into every live engine (settings changed). */
    fun applyLimits() {
        // Only sessions already in the map are updated here; sessions created after this call are
        // not touched by it.
        val s = ScrollgrepSettings.getInstance()
        for (session in sessions.values) {
            session.engine.historyLimit = s.historyLimit
            session.engine.memoryLimitBytes = s.memoryLimitBytes
        }
    }

    // --- routing -----------------------------------------------------------

    /** The tab whose tool-window content is currently selected, if any. */
    fun selectedTab(): TerminalToolWindowTab? {
        // Each step returns null rather than creating anything: no window, an uncreated content
        // manager, no selection, or a selection that belongs to no reported tab.
        val window = terminalToolWindow() ?: return null
        val cm = window.contentManagerIfCreated ?: return null
        val content = cm.selectedContent ?: return null
        return tabs().firstOrNull { it.content === content }
    }

    /**
     * True if the Terminal tool window has contents, but none of them belongs
     * to a tab that [tabs] reports.
     */
    fun onlyClassicTabs(): Boolean {
        val window = terminalToolWindow() ?: return false
        val cm = window.contentManagerIfCreated ?: return false
        if (cm.contentCount <= 0) return false
        // Example: two contents, neither matching any tab's content, gives true; if one matches,
        // false. Zero contents already returned false above.
        return cm.contents.none { c -> tabs().any { it.content === c } }
    }

    /**
     * Show the panel bound to [tab] (falling back to the selected tab, then the
     * last one), then select [selectLine] or focus its filter field.
     */
    fun open(tab: TerminalToolWindowTab?, focusField: Boolean = true, selectLine: Long? = null) {
        installTerminalContentListener()
        // Fallback order: the requested tab if still open, else the selected tab, else the last
        // reported one; with no tabs at all, target is null and the panel is bound to nothing.
        val target = tab?.takeIf { isOpen(it) } ?: selectedTab() ?: tabs().lastOrNull()
        val p = panel()
        // Bind before activating so the panel has a tab ready to show.
        p.bind(target)
        // Position the selection only once the window is activated.
        val after: () -> Unit = {
            when {
                // When both are given, selectLine takes precedence over focusField.
                selectLine != null -> p.selectLine(selectLine)
                focusField -> p.focusFilterField()
                else -> {}
            }
        }
        // Without the tool window (e.g. in unit tests) run the follow-up directly.
        val tw = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)
        if (tw == null) {
            after()
        } else {
            // With focusField false and no line, the window is shown without moving focus into its
            // contents, and the follow-up does nothing.
            tw.activate(after, /* autoFocusContents = */ focusField || selectLine != null, /* forced = */ true)
        }
    }

    /** Activate the Terminal tool window and focus the bound tab's terminal. Leaves
     *  the tab scrolled wherever it sits. */
    fun focusTerminal() {
        // Read before activation so the callback acts on the tab bound now; with no panel or no
        // bound tab, the window still activates but nothing is selected or focused.
        val tab = panelInstance?.boundTab
        val tw = terminalToolWindow() ?: return
        tw.activate({
            if (tab != null) {
                // The index check skips selection when the tab's content is no longer held by this
                // manager.
                tw.contentManagerIfCreated?.let { cm ->
                    if (cm.getIndexOfContent(tab.content) >= 0) cm.setSelectedContent(tab.content, true)
                }
                // Focus goes to the view's preferred focusable component rather than to the
                // content itself.
                IdeFocusManager.getInstance(project).requestFocus(tab.view.preferredFocusableComponent, true)
            }
        }, true, true)
    }

    /**
     * Looked up on every call, so a Terminal tool window that appears later is found; null while
     * it does not exist.
     */
    fun terminalToolWindow(): ToolWindow? =
        ToolWindowManager.getInstance(project).getToolWindow(TERMINAL_TOOL_WINDOW_ID)

    /** Rebind the panel when a Terminal tab's content is added, so it follows
     *  the new tab. */
    fun installTerminalContentListener() {
        if (terminalContentListenerInstalled) return
        val cm = terminalToolWindow()?.contentManagerIfCreated ?: return
        // The flag is set only after a content manager is found, so an early call made before the
        // Terminal window exists leaves installation for a later attempt.
        terminalContentListenerInstalled = true
        cm.addContentManagerListener(object : ContentManagerListener {
            override fun selectionChanged(event: ContentManagerEvent) {
                // Events with any other operation are ignored, so the panel rebinds only on add
                // events for content belonging to a reported tab.
                if (event.operation != ContentManagerEvent.ContentOperation.add) return
                val tab = tabs().firstOrNull { it.content === event.content } ?: return
                val panel = panelInstance ?: return
                // The identity check avoids rebinding to the tab that is already bound.
                if (panel.boundTab !== tab) panel.bind(tab)
            }
        })
    }

    private fun sessionDisposed(tab: TerminalToolWindowTab) {
        // Called from the Disposer callback set in sessionFor.
        sessions.remove(tab.view)
        // If the panel was bound to this now-dead tab, move it to whatever is
        // selected -- or away from the tab if none remains.
        val p = panelInstance ?: return
        if (p.boundTab === tab) {
            // Example: the panel is bound to B among tabs A, B and C, and B is still selected. The
            // selection is skipped because it is B, so C, the last other tab, is chosen. If B was
            // the only tab, next is null.
            val next = selectedTab()?.takeIf { it !== tab } ?: tabs().lastOrNull { it !== tab }
            p.bind(next)
        }
    }

    override fun dispose() {
        // Children (sessions, the panel) dispose themselves via Disposer; we only
        // drop our references.
        sessions.clear()
    }

    companion object {
        /** The Scrollgrep tool-window id. */
        const val TOOL_WINDOW_ID = "Scrollgrep"

        /** The stock Terminal tool-window id. */
        const val TERMINAL_TOOL_WINDOW_ID = "Terminal"

        /**
         * Resolved through the project's service container, so all callers in a project share one
         * controller.
         */
        fun getInstance(project: Project): ScrollgrepController =
            project.getService(ScrollgrepController::class.java)
    }
}
