/*
 * Runs a demo of the terminal filter in a dedicated terminal tab and ends it on its own. `open`
 * copies bundled sample files into a temp directory, refreshes them in the VFS and opens a
 * terminal tab there. It records the tab in `tabs` as running, then arms two end triggers: an
 * output line count through `TerminalFeed` and a command-start listener through shell integration.
 * Last, it pins the preview filter and opens the panel. Every start or end goes through
 * `fireChanged` to subscribers, and `dispose` deletes the temp directory.
 */
package com.quatebex.scrollgrep.preview

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.terminal.frontend.toolwindow.TerminalToolWindowTab
import com.intellij.terminal.frontend.toolwindow.TerminalToolWindowTabsManager
import com.quatebex.scrollgrep.ScrollgrepController
import com.quatebex.scrollgrep.core.LineSink
import com.quatebex.scrollgrep.terminal.TerminalFeed
import com.quatebex.scrollgrep.ui.ScrollgrepPanel
import com.quatebex.scrollgrep.watch.WatchService
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.plugins.terminal.view.shellIntegration.TerminalCommandExecutionListener
import org.jetbrains.plugins.terminal.view.shellIntegration.TerminalCommandFinishedEvent
import org.jetbrains.plugins.terminal.view.shellIntegration.TerminalCommandStartedEvent

/**
 * The free preview of the terminal filter.
 *
 * [open] copies a bundled sample tree to a temp dir, opens a terminal tab rooted there,
 * pins the preview filter and runs the demo command. The preview in a tab ends when a
 * command outside [COMMANDS] is started there, or when its output grows past [maxLines].
 */
@Service(Service.Level.PROJECT)
class LicensedPreview(private val project: Project) : Disposable {

    /**
     * Null until the first `open`; later opens reuse it while it still exists as a directory.
     */
    val sampleDir: File? get() = sampleDirOrNull
    private var sampleDirOrNull: File? = null

    /** Preview tabs still open; `true` while the preview runs there. [lastTab] is
     *  not reset to null by `end`, so the button re-activates the most recent tab. */
    private val tabs = LinkedHashMap<TerminalToolWindowTab, Boolean>()
    /**
     * Cleared only when that tab's content is disposed, so it can point at a tab whose preview has
     * ended.
     */
    val lastTab: TerminalToolWindowTab? get() = lastTabOrNull
    private var lastTabOrNull: TerminalToolWindowTab? = null

    /**
     * True for every open preview tab, including ended ones whose map value is `false`; `allows`
     * is true only while the preview there still runs.
     */
    fun isPreviewTab(tab: TerminalToolWindowTab?): Boolean = tab != null && tabs.containsKey(tab)
    fun allows(tab: TerminalToolWindowTab?): Boolean = tab != null && tabs[tab] == true
    /** Any preview still running. */
    fun hasActiveTabs(): Boolean = tabs.values.any { it }

    /**
     * Callbacks run by `fireChanged`; each one is removed when the `Disposable` it was registered
     * with is disposed.
     */
    private val listeners = ArrayList<() -> Unit>()

    /** Subscribe to preview start/end changes. */
    fun addListener(parent: Disposable, l: () -> Unit) {
        listeners.add(l)
        Disposer.register(parent) { listeners.remove(l) }
    }

    /** Start a preview: open a terminal tab at the sample tree, arm the end triggers
     *  on that tab and pin the preview filter. Reuses the last tab while its preview
     *  is still running and open. */
    fun open(): TerminalToolWindowTab {
        // Reuse path: the preview is still running and the controller reports the tab open, so
        // select its content and reopen the panel instead of creating another tab.
        lastTabOrNull?.let { existing ->
            if (tabs[existing] == true && ScrollgrepController.getInstance(project).isOpen(existing)) {
                ScrollgrepController.getInstance(project).terminalToolWindow()
                    ?.contentManagerIfCreated
                    ?.setSelectedContent(existing.content)
                ScrollgrepController.getInstance(project).open(existing, false)
                return existing
            }
        }
        // A directory deleted from outside is written again and remembered for later opens.
        val dir = sampleDirOrNull?.takeIf(File::isDirectory) ?: writeSample().also { sampleDirOrNull = it }
        WriteIntentReadAction.run {
            // Synchronous, recursive refresh so the IDE sees the files just written before the tab
            // starts there.
            LocalFileSystem.getInstance().refreshAndFindFileByIoFile(dir)?.refresh(false, true)
        }
        val tab = TerminalToolWindowTabsManager.getInstance(project)
            .createTabBuilder()
            .tabName(TAB_NAME)
            .workingDirectory(dir.path)
            .deferSessionStartUntilUiShown(false)
            .requestFocus(false)
            .createTab()
        tabs[tab] = true
        lastTabOrNull = tab
        // Closing the tab removes its entry entirely, so `tabs[tab]` becomes null; the
        // shell-integration callback checks for exactly that.
        Disposer.register(tab.content) {
            tabs.remove(tab)
            if (lastTabOrNull === tab) lastTabOrNull = null  // never button-reopen a closed tab
            fireChanged()
        }
        watchOutput(tab)
        watchCommands(tab)
        fireChanged()
        // Pin the preview filter before opening the tab.
        WatchService.getInstance(project).patternsChanged()
        val controller = ScrollgrepController.getInstance(project)
        controller.panel().startPreviewFilter(ScrollgrepPanel.PREVIEW_FILTER)
        controller.open(tab, false)
        return tab
    }

    /** End THIS tab's preview. Other tabs with their own live previews are untouched. */
    fun end(tab: TerminalToolWindowTab) {
        // Unknown and already ended tabs return here, so listeners fire once per end, however
        // often a trigger hits.
        if (tabs[tab] != true) return
        tabs[tab] = false
        fireChanged()
    }

    /** Ends the preview once the tab's output grows past [maxLines]. */
    private fun watchOutput(tab: TerminalToolWindowTab) {
        val feed = TerminalFeed.of(tab.view, tab.content)
        feed.attach(
            object : LineSink {
                override fun linesChanged(start: Long, texts: List<String>) {
                    // `start + texts.size` is one past the last changed line. With the default
                    // 1000, start 995 with 6 lines gives 1001 and ends the preview, while start
                    // 994 with 6 lines gives 1000 and does not.
                    if (start + texts.size > maxLines) {
                        // The sink can be called off the EDT, so the `tabs` update and the
                        // listeners are routed to the EDT.
                        onUi { end(tab) }
                    }
                }
            },
            tab.content,
            true,
        )
    }

    private fun watchCommands(tab: TerminalToolWindowTab) {
        // Wait for shell integration, then on the EDT arm the command trigger and run
        // the demo. Without integration the demo still runs, but no command ends it.
        val view = tab.view
        view.coroutineScope.launch {
            // Null if integration is not ready within `INTEGRATION_WAIT_MS`; then no listener is
            // added.
            val integration = withTimeoutOrNull(INTEGRATION_WAIT_MS) {
                view.shellIntegrationDeferred.await()
            }
            withContext(Dispatchers.EDT) {
                // The tab was closed while waiting.
                if (tabs[tab] == null) return@withContext
                integration?.addCommandExecutionListener(
                    tab.content,
                    object : TerminalCommandExecutionListener {
                        override fun commandStarted(event: TerminalCommandStartedEvent) {
                            // Matching is exact after trimming, so `./gradlew test --info` counts
                            // as outside the set and ends the preview. A null command becomes
                            // empty and is ignored.
                            val command = event.commandBlock.executedCommand?.trim().orEmpty()
                            // Any command outside the demo's own set ends the preview.
                            if (command.isNotEmpty() && command !in COMMANDS) {
                                onUi { end(tab) }
                            }
                        }

                        override fun commandFinished(event: TerminalCommandFinishedEvent) {
                        }
                    },
                )
                // Sent and executed only after the listener is armed; the command is itself in
                // `COMMANDS`, so it never ends the preview.
                view.createSendTextBuilder().shouldExecute().send(COMMAND_TESTS)
            }
        }
    }

    /** Runs [f] on the EDT, immediately when already there. */
    private fun onUi(f: () -> Unit) {
        val app = ApplicationManager.getApplication()
        // On the EDT `f` runs synchronously. Otherwise it is queued with any modality, so it also
        // runs while a modal dialog is shown.
        if (app.isDispatchThread) f() else {
            // Skip once the project is disposed.
            app.invokeLater(
                { if (!project.isDisposed) f() },
                ModalityState.any(),
            )
        }
    }

    /**
     * Iterates a copy, so a listener that subscribes or unsubscribes during the call does not
     * disturb the loop.
     */
    private fun fireChanged() { listeners.toList().forEach { it() } }

    /** Copy the bundled sample tree to a temp dir (outside the project, never in VCS). */
    private fun writeSample(): File {
        // Every call creates a new uniquely named temp directory.
        val dir = Files.createTempDirectory("scrollgrep-preview").toFile()
        for (rel in SAMPLE_FILES) {
            val target = File(dir, rel)
            target.parentFile.mkdirs()
            // A resource absent from the classpath throws `IllegalStateException` naming the file.
            checkNotNull(LicensedPreview::class.java.getResourceAsStream("/preview/$rel")) {
                "missing preview resource $rel"
            }.use { input -> target.outputStream().use { input.copyTo(it) } }
            // Each command reduces to its file name: `./gradlew test` gives `gradlew`,
            // `./sync-orders` gives `sync-orders`. So `gradlew`, `sync-orders` and `dev-server`
            // become executable, while `sync_orders.py` and the sources do not.
            if (rel in COMMANDS.map { it.removePrefix("./").substringBefore(' ') }) target.setExecutable(true)
        }
        return dir
    }

    /**
     * Drops all tab state and subscribers and deletes the sample directory if one was written.
     */
    override fun dispose() {
        tabs.clear()
        listeners.clear()
        sampleDirOrNull?.deleteRecursively()
    }

    companion object {
        const val TAB_NAME = "Scrollgrep preview"
        const val COMMAND_TESTS = "./gradlew test"
        const val COMMAND_SYNC = "./sync-orders"
        const val COMMAND_NODE = "./dev-server"
        /** The demo's own commands; starting any of them never ends the preview. */
        val COMMANDS = setOf(COMMAND_TESTS, COMMAND_SYNC, COMMAND_NODE)

        /** Line count past which the preview ends. */
        @Volatile
        var maxLines: Long = 1000L

        /**
         * Upper bound for the shell-integration wait in `watchCommands`.
         */
        private const val INTEGRATION_WAIT_MS = 10_000L

        /** Bundled sample tree, relative to `/preview/`. */
        private val SAMPLE_FILES = listOf(
            "gradlew",
            "sync-orders",
            "sync_orders.py",
            "dev-server",
            "src/orders.js",
            "src/server.js",
            "src/main/java/com/example/ledger/Money.java",
            "src/test/java/com/example/ledger/MoneyTest.java",
        )

        /**
         * False on Windows, true on every other OS.
         */
        fun isOffered(): Boolean = !SystemInfo.isWindows

        fun getInstance(project: Project): LicensedPreview = project.getService(LicensedPreview::class.java)
    }
}
