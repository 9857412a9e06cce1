/*
 * Watches Terminal tab output for lines that match the project's watch patterns and raises grouped
 * IDE notifications. start hooks new tabs and license changes into patternsChanged, which
 * recompiles the patterns and then either attaches a line sink to every tab or tears all feeds
 * down. Each sink keeps per-line match sets near the output edge so that only newly appearing
 * matches reach check. check groups hits per tab and pattern in pending and schedules fire on the
 * alarm. fire builds the notification and updates lastNotification and raised.
 */
package com.quatebex.scrollgrep.watch

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.StringUtil
import com.intellij.terminal.frontend.toolwindow.TerminalTabsManagerListener
import com.intellij.terminal.frontend.toolwindow.TerminalToolWindowTab
import com.intellij.terminal.frontend.toolwindow.TerminalToolWindowTabsManager
import com.intellij.util.Alarm
import com.quatebex.scrollgrep.ScrollgrepController
import com.quatebex.scrollgrep.core.CompileResult
import com.quatebex.scrollgrep.core.CompiledPattern
import com.quatebex.scrollgrep.core.LineSink
import com.quatebex.scrollgrep.core.PatternCompiler
import com.quatebex.scrollgrep.license.LicenseListener
import com.quatebex.scrollgrep.license.ScrollgrepLicense
import com.quatebex.scrollgrep.preview.LicensedPreview
import com.quatebex.scrollgrep.settings.ScrollgrepProjectState
import com.quatebex.scrollgrep.settings.ScrollgrepSettings
import com.quatebex.scrollgrep.terminal.TerminalFeed

/**
 * Raises a notification when a watched pattern newly matches a line in a Terminal tab's
 * output. Matches are grouped per tab and pattern over the configured window; the
 * notification fires once per group.
 */
@Service(Service.Level.PROJECT)
class WatchService(private val project: Project) : Disposable {

    /**
     * Maps each attached tab to the disposable that owns its feed; the callback registered in
     * attach removes the entry when that disposable is disposed.
     */
    private val feeds = HashMap<TerminalToolWindowTab, Disposable>()
    /**
     * Patterns that fail to compile are dropped here, so an empty list turns watching off through
     * active.
     */
    private var watches: List<CompiledPattern> = emptyList()
    private var started = false

    /**
     * One open group of hits for a tab and pattern: the first matching line and its absolute
     * index, plus a count that check raises for each further new match until fire removes the
     * group.
     */
    private class Pending(
        val tab: TerminalToolWindowTab,
        val pattern: String,
        val firstLine: String,
        val firstIndex: Long,
    ) {
        var count = 0
    }

    /**
     * Holds at most one group per tab and pattern key, so later hits only raise that group's count
     * and never schedule a second alarm.
     */
    private val pending = LinkedHashMap<Pair<TerminalToolWindowTab, String>, Pending>()
    /**
     * Tied to this service's disposal; runs fire requests on the Swing thread.
     */
    private val alarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, this)

    /** Total notifications raised. */
    var raised = 0
        private set

    /**
     * Payload of the latest notification: the raw first matched line plus the built
     * [Notification] itself.
     */
    data class WatchAlert(
        val tab: TerminalToolWindowTab,
        val pattern: String,
        val line: String,
        val lineIndex: Long,
        val count: Int,
        val notification: Notification,
    )

    var lastNotification: WatchAlert? = null
        private set

    fun start() {
        // Makes start idempotent; patternsChanged also checks started, so calls made before start
        // do nothing.
        if (started || project.isDisposed) return
        started = true
        TerminalToolWindowTabsManager.getInstance(project).addListener(this, object : TerminalTabsManagerListener {
            override fun tabAdded(tab: TerminalToolWindowTab) {
                // Attach on a later EDT event rather than inside the listener call.
                ApplicationManager.getApplication().invokeLater({ if (active()) attach(tab) }, project.disposed)
            }
        })
        // A license change re-runs patternsChanged, which attaches feeds or tears them down as
        // active now dictates.
        ApplicationManager.getApplication().messageBus.connect(this)
            .subscribe(LicenseListener.TOPIC, LicenseListener { patternsChanged() })
        patternsChanged()
    }

    fun patternsChanged() {
        if (!started) return
        watches = ScrollgrepProjectState.getInstance(project).watchPatterns()
            .mapNotNull { (PatternCompiler.compile(it) as? CompileResult.Ok)?.pattern }
        // Pending keys hold pattern text, so they are compared against the spec texts.
        val registered = watches.map { it.spec.text }.toSet()
        // Partial groups for a removed pattern must not notify later.
        pending.keys.removeIf { it.second !in registered }
        if (active()) {
            TerminalToolWindowTabsManager.getInstance(project).tabs.forEach { attach(it) }
        } else {
            pending.clear()
            alarm.cancelAllRequests()
            // Iterates over a copy because each dispose runs the callback that removes its tab
            // from feeds.
            feeds.values.toList().forEach { Disposer.dispose(it) }
            feeds.clear()
        }
    }

    /**
     * Needs at least one compiled watch and either a license or a preview with active tabs.
     */
    private fun active() = watches.isNotEmpty() &&
        (ScrollgrepLicense.isLicensed() || LicensedPreview.getInstance(project).hasActiveTabs())

    /** Licensed, or the tab is allowed by the preview. */
    private fun allowed(tab: TerminalToolWindowTab) =
        ScrollgrepLicense.isLicensed() || LicensedPreview.getInstance(project).allows(tab)

    private fun attach(tab: TerminalToolWindowTab) {
        // Returns early for tabs already attached, so patternsChanged can safely call attach on
        // every tab again.
        if (tab in feeds) return
        val feedDisposable = Disposer.newDisposable("Scrollgrep watch")
        // The feed ends when the tab does; skip tabs whose content is already disposed.
        if (!Disposer.tryRegister(tab.content, feedDisposable)) return
        Disposer.register(feedDisposable) { feeds.remove(tab) }
        feeds[tab] = feedDisposable
        val feed = TerminalFeed.of(tab.view, tab.content)
        // Indexes at or past seenEnd count as new output; starting it at the current last line
        // keeps existing output from alerting.
        var seenEnd = feed.toStream(tab.view.outputModels.regular.lastLineIndex.toAbsolute())
        // Match set per absolute index for the last REWRITE_WINDOW lines.
        val recent = LinkedHashMap<Long, Set<String>>()
        // Match sets of restated lines, keyed by text, so their replay under a new index is
        // not taken for a fresh match. Bounded by wholesale reset.
        val restated = HashMap<String, Set<String>>()
        // Text of lines that currently match something, kept so linesRestated can key restated by
        // text.
        val lineTexts = HashMap<Long, String>()
        feed.attach(object : LineSink {
            override fun linesChanged(start: Long, texts: List<String>) {
                val end = start + texts.size
                // For example, with seenEnd 1000 a batch covering 400 to 449 has end 450 ≤ 500 and
                // is ignored.
                if (end <= seenEnd - REWRITE_WINDOW) return // older than the edge window
                // Lines already before seenEnd are only checked when they have a known state,
                // so output present when the tab was attached does not alert.
                for (i in maxOf(start, seenEnd - REWRITE_WINDOW) until end) {
                    val text = texts[(i - start).toInt()]
                    // Removing from restated means a remembered state is used by only one replay
                    // of that text.
                    val before = recent[i] ?: restated.remove(text)
                    if (i >= seenEnd || before != null || i in recent) {
                        val now = check(tab, i, text, before ?: emptySet())
                        recent[i] = now
                        if (now.isEmpty()) lineTexts.remove(i) else lineTexts[i] = text
                    }
                }
                if (end > seenEnd) seenEnd = end
                val oldest = seenEnd - REWRITE_WINDOW
                val it = recent.keys.iterator()
                // Walks recent in insertion order and stops at the first index inside the window;
                // with seenEnd 1200, keys below 700 are dropped with their texts.
                while (it.hasNext()) { val k = it.next(); if (k >= oldest) break; it.remove(); lineTexts.remove(k) }
            }

            override fun linesRemoved(from: Long) {
                // Moves seenEnd back so that lines written again at those indexes count as new;
                // restated is cleared because removed lines are not replayed.
                if (from < seenEnd) seenEnd = from
                recent.keys.removeIf { it >= from }
                lineTexts.keys.removeIf { it >= from }
                restated.clear()
            }

            override fun linesRestated(from: Long) {
                // Wholesale reset once more than 500 texts are remembered.
                if (restated.size > 500) restated.clear() // keep the map bounded
                // Remember what the restated lines used to match so their replay doesn't re-alert,
                // then forget their indexes.
                recent.forEach { (i, old) -> if (i >= from && old.isNotEmpty()) lineTexts[i]?.let { restated[it] = old } }
                recent.keys.removeIf { it >= from }
                lineTexts.keys.removeIf { it >= from }
                // Lowering seenEnd makes the replayed lines count as new, and restated then
                // supplies their old match sets.
                if (from < seenEnd) seenEnd = from
            }
        }, feedDisposable, false)
    }

    /**
     * Checks a line against the watches and queues a grouped alert for every matching pattern
     * not in [already]. Returns the texts of the patterns the line matches.
     */
    private fun check(tab: TerminalToolWindowTab, index: Long, text: String, already: Set<String>): Set<String> {
        // Returning the old set keeps a blocked tab's stored state unchanged instead of recording
        // an empty set.
        if (!allowed(tab)) return already // not allowed: keep the previous state
        var matched: MutableSet<String>? = null
        for (w in watches) {
            if (!w.matches(text)) continue
            (matched ?: HashSet<String>(2).also { matched = it }).add(w.spec.text)
            if (w.spec.text in already) continue // matched before, not a new appearance
            val key = tab to w.spec.text
            // Only the first hit creates a group and schedules fire after watchGroupSeconds; with
            // 5 s the delay is 5000 ms, and every hit in that span adds to count.
            pending.getOrPut(key) {
                // The first hit in a group schedules its notification.
                Pending(tab, w.spec.text, text, index)
                    .also { alarm.addRequest({ fire(key) }, ScrollgrepSettings.getInstance().watchGroupSeconds * 1000L) }
            }.count += 1
        }
        return matched ?: emptySet()
    }

    private fun fire(key: Pair<TerminalToolWindowTab, String>) {
        // Nothing to do if the group was dropped by patternsChanged or dispose before the alarm
        // ran.
        val p = pending.remove(key) ?: return
        if (project.isDisposed) return
        val tabName = p.tab.content.displayName ?: "Terminal"
        val secs = ScrollgrepSettings.getInstance().watchGroupSeconds
        val title = "Scrollgrep: “${StringUtil.shortenTextWithEllipsis(p.pattern, 40, 0)}” in $tabName"
        val body = buildString {
            // The line is trimmed, cut to 200 characters and escaped because the body also carries
            // a <br> tag; with count 3 and 5 s the body adds "3 matching lines within 5 s".
            append(StringUtil.escapeXmlEntities(
                StringUtil.shortenTextWithEllipsis(p.firstLine.trim(), 200, 0)))
            if (p.count > 1) append("<br>${p.count} matching lines within ${secs} s")
        }
        val n = NotificationGroupManager.getInstance()
            .getNotificationGroup(NOTIFICATION_GROUP)
            .createNotification(title, body, NotificationType.INFORMATION)
        // The action expires after one click and opens the panel at the group's first matched
        // line.
        n.addAction(NotificationAction.createSimpleExpiring("Show in Scrollgrep") {
            showInPanel(p.tab, p.firstIndex)
        })
        lastNotification = WatchAlert(p.tab, p.pattern, p.firstLine, p.firstIndex, p.count, n)
        raised++
        n.notify(project)
    }

    private fun showInPanel(tab: TerminalToolWindowTab, line: Long) {
        if (project.isDisposed) return
        val controller = ScrollgrepController.getInstance(project)
        // Opens the panel at that line only when the controller reports the tab open; otherwise it
        // posts the tab-closed message.
        if (controller.isOpen(tab)) { controller.open(tab, false, line); return }
        // The tab is gone; tell the user instead of doing nothing.
        NotificationGroupManager.getInstance().getNotificationGroup(NOTIFICATION_GROUP)
            .createNotification(TAB_CLOSED_MESSAGE, NotificationType.INFORMATION).notify(project)
    }

    /**
     * Ends every feed here, because attach registers each one as a child of its tab's content
     * alone; a second parent would take it from the content.
     */
    override fun dispose() { pending.clear(); feeds.values.toList().forEach { Disposer.dispose(it) }; feeds.clear() }

    companion object {
        fun getInstance(project: Project): WatchService = project.service()
        const val NOTIFICATION_GROUP = "Scrollgrep alerts"
        /**
         * How many lines behind seenEnd a rewrite is still compared against its earlier match
         * state.
         */
        private const val REWRITE_WINDOW = 500L
        const val TAB_CLOSED_MESSAGE = "Scrollgrep: that Terminal tab was closed, so its output is gone."
    }
}
