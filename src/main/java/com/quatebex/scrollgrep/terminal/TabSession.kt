/*
 * Binds one terminal tab's output to a FilterEngine and keeps a table of per-command line ranges
 * built from shell-integration blocks. Construction attaches a LineSink to the tab's feed, which
 * normalizes text and forwards line changes, removals and gaps to the engine. It then starts a
 * coroutine that waits for shell integration. Once integration attaches, block and command events
 * call refreshCommands, which rebuilds commandCache, prunes stale entries and pushes the sorted
 * list to the engine. Integration state and command updates reach registered listeners through
 * fireChanged, and the disposed flag suppresses callbacks that arrive late.
 */
package com.quatebex.scrollgrep.terminal

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.terminal.frontend.view.TerminalView
import com.quatebex.scrollgrep.core.AccentForm
import com.quatebex.scrollgrep.core.CommandInfo
import com.quatebex.scrollgrep.core.FilterEngine
import com.quatebex.scrollgrep.core.LineSink
import com.quatebex.scrollgrep.core.WidePadding
import com.quatebex.scrollgrep.settings.ScrollgrepSettings
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.plugins.terminal.view.TerminalOffset
import org.jetbrains.plugins.terminal.view.TerminalOutputModel
import org.jetbrains.plugins.terminal.view.shellIntegration.TerminalBlockAddedEvent
import org.jetbrains.plugins.terminal.view.shellIntegration.TerminalBlockBase
import org.jetbrains.plugins.terminal.view.shellIntegration.TerminalBlockRemovedEvent
import org.jetbrains.plugins.terminal.view.shellIntegration.TerminalBlocksModelListener
import org.jetbrains.plugins.terminal.view.shellIntegration.TerminalBlocksReplacedEvent
import org.jetbrains.plugins.terminal.view.shellIntegration.TerminalCommandBlock
import org.jetbrains.plugins.terminal.view.shellIntegration.TerminalCommandExecutionListener
import org.jetbrains.plugins.terminal.view.shellIntegration.TerminalCommandFinishedEvent
import org.jetbrains.plugins.terminal.view.shellIntegration.TerminalCommandStartedEvent
import org.jetbrains.plugins.terminal.view.shellIntegration.TerminalShellIntegration

/**
 * One terminal tab's filtering state: a [FilterEngine] fed by that tab's own output lines via
 * [TerminalFeed], plus shell-integration tracking that carves the line history into per-command
 * groups.
 *
 * The feed reports `linesChanged` / `linesRemoved` / `gap` events as absolute line indices, which
 * are handed to the engine directly. Content the model trimmed before the feed attached is counted
 * in [droppedBeforeOpen] rather than read.
 *
 * Command boundaries are built by listening to [TerminalShellIntegration]'s block model and mapping
 * each block's output-start offset to a line index (see [refreshCommands]). When shell integration
 * never attaches, [integration] becomes Unavailable with the shell name; "All output" always works.
 */
class TabSession(
    val project: Project,
    val view: TerminalView,
    parent: Disposable,
) : Disposable {

    /**
     * Limits are read from settings once, at construction, so later settings changes do not resize
     * this session's engine.
     */
    val engine: FilterEngine = run {
        val settings = ScrollgrepSettings.getInstance()
        FilterEngine(settings.historyLimit, settings.memoryLimitBytes)
    }

    var integration: Integration = Integration.Pending
        /**
         * Every assignment notifies listeners, even when the new state equals the old one.
         */
        private set(value) {
            field = value
            fireChanged()
        }
    /**
     * Set once, to the base file name of the shell command's first element, or null when startup
     * options could not be read.
     */
    var shellName: String? = null
        private set

    /**
     * Content above the feed's first line at the moment it attached, i.e. trimmed from the model
     * before capture began. Reported, never reconstructed.
     */
    var droppedBeforeOpen: Long = 0
        private set

    private val feed: TerminalFeed
    /**
     * Keyed by the block id as a string; insertion order is irrelevant because the engine receives
     * the values sorted by outputStartLine.
     */
    private val commandCache = LinkedHashMap<String, CommandInfo>()
    /**
     * fireChanged iterates over a copy, so a listener may unregister during a ping without
     * breaking the loop.
     */
    private val listeners = mutableListOf<() -> Unit>()

    /**
     * Non-null once attach has run; attach checks it so that a late second integration is ignored.
     */
    private var shellIntegration: TerminalShellIntegration? = null

    /**
     * Written on dispose and read from coroutine and invokeLater callbacks, hence volatile.
     */
    @Volatile
    var disposed = false
        private set

    init {
        feed = TerminalFeed.of(view, parent)
        // Registering under parent means dispose runs with it; listeners that this session
        // registered with itself as their disposable are released at the same time.
        Disposer.register(parent, this)

        // Anything the model trimmed before we attached is gone; record it for the truncation notice.
        droppedBeforeOpen = view.outputModels.regular.firstLineIndex.toAbsolute()

        feed.attach(object : LineSink {
            override fun linesChanged(start: Long, texts: List<String>) {
                // Wrap at the tab's current width, falling back to the default before the grid
                // reports a size.
                val columns = view.gridSize?.columns ?: DEFAULT_COLUMNS
                // The wrap width is refreshed before every batch, so a resize takes effect from
                // the next delivered lines.
                engine.wrapColumns = columns
                // Strip wide-character padding and restore accent forms before the engine sees the text.
                engine.setLines(
                    start,
                    texts.map { AccentForm.restore(WidePadding.strip(it, columns)) },
                )
            }

            // Example: with engine.firstLine at 100, from = 100 clears the notice, while from =
            // 150 keeps it.
            override fun linesRemoved(from: Long) {
                // Truncating at or before the first held line clears the pre-session notice.
                if (from <= engine.firstLine) droppedBeforeOpen = 0
                engine.truncateFrom(from)
            }

            override fun gap(at: Long) {
                engine.markGap(at)
            }
        }, this, readExisting = true)

        trackShellIntegration()
    }

    /** Register for change pings (integration state, command updates). Disposed with [parent]. */
    fun addChangeListener(parent: Disposable, l: () -> Unit) {
        listeners += l
        Disposer.register(parent) { listeners -= l }
    }

    /**
     * Working directory a line refers to: the command covering it, else the session's current
     * directory.
     */
    fun directoryForLine(lineIndex: Long): String? =
        engine.commandForLine(lineIndex)?.directory ?: view.currentDirectory

    /**
     * Waits for shell integration in two phases: a bounded wait that settles Available or
     * Unavailable, then, only after a timeout, an unbounded wait for a late arrival.
     */
    private fun trackShellIntegration() {
        val deferred = view.shellIntegrationDeferred
        view.coroutineScope.launch {
            // A failed startup-options lookup yields a null shell, and the message then omits the
            // shell name.
            val shell = runCatching {
                view.startupOptionsDeferred.await().shellCommand.firstOrNull()
            }.getOrNull()
            // A null result here means the timeout elapsed; the timeout value is read when this
            // line runs.
            val integration = withTimeoutOrNull(integrationTimeoutMs) { deferred.await() }
            withContext(Dispatchers.EDT) {
                // The session may have been disposed during the wait, so nothing is touched after
                // dispose.
                if (disposed) return@withContext
                shellName = shell?.let { File(it).name }
                if (integration != null) {
                    attach(integration)
                } else {
                    this@TabSession.integration = Integration.Unavailable(unavailableReason(shellName))
                }
            }
            // After a timeout, the session shows Unavailable until the deferred completes; attach
            // then switches it to Available.
            if (integration != null) return@launch
            // Integration may still arrive after the timeout decision; pick it up then.
            val late = deferred.await()
            withContext(Dispatchers.EDT) {
                if (!disposed) attach(late)
            }
        }
    }

    private fun attach(integration: TerminalShellIntegration) {
        // Makes attach idempotent across the timed and late paths.
        if (shellIntegration != null) return
        shellIntegration = integration
        // Both listeners use this session as their disposable, so they are removed on dispose.
        integration.blocksModel.addListener(this, object : TerminalBlocksModelListener {
            override fun blockAdded(event: TerminalBlockAddedEvent) = refreshCommands()
            override fun blockRemoved(event: TerminalBlockRemovedEvent) = refreshCommands()
            override fun blocksReplaced(event: TerminalBlocksReplacedEvent) = refreshCommands()
        })
        integration.addCommandExecutionListener(this, object : TerminalCommandExecutionListener {
            override fun commandStarted(event: TerminalCommandStartedEvent) = refreshCommands()
            override fun commandFinished(event: TerminalCommandFinishedEvent) = refreshCommands()
        })
        this.integration = Integration.Available
        // Picks up blocks that existed before attaching, since no event will fire for them.
        refreshCommands()
    }

    /**
     * Rebuild the command table from the current block model. Runs on shell-integration events.
     */
    fun refreshCommands() {
        // No-op until integration has attached.
        val integration = shellIntegration ?: return
        val model = view.outputModels.regular
        // Live coordinates drive every block lookup; stream ids come from the feed.
        val start = model.startOffset.toAbsolute()
        val end = model.endOffset.toAbsolute()
        // firstHeld is the stream line index of the model's first line; it stands in for any
        // offset already trimmed from the model.
        val firstHeld = feed.toStream(model.firstLineIndex.toAbsolute())

        val blocks = integration.blocksModel.blocks
        // The last block counts as active; any earlier block is treated as finished even without
        // an exit code.
        val activeBlock = blocks.lastOrNull()
        var changed = false
        for (block in blocks) {
            if (block !is TerminalCommandBlock) continue
            val text = block.executedCommand ?: continue
            if (text.isBlank()) continue
            // Blocks whose output has not begun are skipped until a later event.
            val outputStart = block.outputStartOffset ?: continue

            val key = block.id.toString()
            val existing = commandCache[key]
            // Output above the start of the live model keeps its cached line, else starts after the
            // latest known command end, else at the earliest line still held.
            val startLine = if (outputStart.toAbsolute() < start) {
                existing?.outputStartLine ?: (commandCache.values.mapNotNull { it.endLine }.maxOrNull()
                    ?: engine.firstLine)
            } else {
                // An offset past the model end skips the block for this pass; a later event
                // retries it.
                lineOf(end, start, firstHeld, model, outputStart) ?: continue
            }
            val finished = block.exitCode != null || block.id != activeBlock?.id
            val endLine = when {
                !finished -> null
                // An end already trimmed from the model keeps its cached line, or else falls back
                // to firstHeld.
                block.endOffset.toAbsolute() < start -> existing?.endLine ?: firstHeld
                else -> lineOf(end, start, firstHeld, model, block.endOffset) ?: continue
            }

            // endLine is clamped to startLine so the range is never inverted, e.g. start 40 with
            // end 35 becomes 40 to 40.
            val info = CommandInfo(
                id = key,
                command = text.trim(),
                directory = block.workingDirectory,
                exitCode = block.exitCode,
                outputStartLine = startLine,
                endLine = endLine?.coerceAtLeast(startLine),
            )
            // Only entries that differ from the cached one mark the table as changed, which limits
            // pushes to the engine.
            if (existing != info) {
                commandCache[key] = info
                changed = true
            }
        }
        // Commands whose whole output lies before the engine's first line are dropped.
        val first = engine.firstLine
        // Example: with first at 500, a command ending at 500 is removed, while one ending at 501
        // stays.
        if (commandCache.values.removeIf { it.endLine != null && it.endLine <= first }) {
            changed = true
        }
        // Unfinished commands whose block is gone from the model are dropped too.
        val liveKeys = blocks.mapTo(HashSet()) { it.id.toString() }
        // Finished entries outlive their blocks; only open-ended ones vanish with them.
        if (commandCache.entries.removeIf { it.value.endLine == null && it.key !in liveKeys }) changed = true
        if (changed) {
            // The engine receives the whole table, ordered by output start, and only when
            // something changed.
            engine.commands = commandCache.values.sortedBy { it.outputStartLine }
            fireChanged()
        }
    }

    /**
     * On the dispatch thread listeners run synchronously; elsewhere the ping is posted with
     * ModalityState.any so it also runs while a modal dialog is open.
     */
    private fun fireChanged() {
        val app = ApplicationManager.getApplication()
        if (app.isDispatchThread) {
            listeners.toList().forEach { it() }
        } else {
            app.invokeLater({
                // A posted ping is dropped if the session was disposed before it ran.
                if (!disposed) {
                    listeners.toList().forEach { it() }
                }
            }, ModalityState.any())
        }
    }

    /**
     * Dispose only flips the flag and drops listeners; the pending coroutine sees the flag and
     * stops there.
     */
    override fun dispose() {
        disposed = true
        listeners.clear()
    }

    /**
     * Maps a model offset to a stream line: past end gives null, before start gives firstHeld,
     * otherwise the model line is translated through the feed.
     */
    private fun lineOf(end: Long, start: Long, firstHeld: Long, model: TerminalOutputModel, off: TerminalOffset): Long? {
        val a = off.toAbsolute()
        if (a > end) return null
        if (a < start) return firstHeld
        return feed.toStream(model.getLineByOffset(off).toAbsolute())
    }

    companion object {
        /** Deadline for shell integration to attach before the session goes Unavailable. */
        @Volatile
        var integrationTimeoutMs = 5_000L

        /** Wrap width used until the terminal reports its grid size. */
        const val DEFAULT_COLUMNS = 80

        /**
         * Names the shell when known, so the notice reads either "This tab runs zsh, which…" or
         * "This tab…".
         */
        fun unavailableReason(shell: String?): String {
            val which = if (shell != null) "This tab runs $shell, which" else "This tab"
            return "$which has no shell integration, so command scope is unavailable. " +
                "It needs Bash, Zsh or PowerShell with Shell integration on in Settings | Tools | Terminal. " +
                "All output still filters."
        }
    }
}
