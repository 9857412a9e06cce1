/*
 * Builds and shows a single informational balloon that names the current keyboard shortcut for the
 * Scrollgrep.Open action. A persisted flag in ScrollgrepSettings ensures it appears only once.
 * showOnce checks and sets that flag, looks up the declared notification group, and attaches an
 * expiring action that opens the panel through the controller without naming a tab.
 */
package com.quatebex.scrollgrep

import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.Project
import com.quatebex.scrollgrep.actions.OpenScrollgrepAction
import com.quatebex.scrollgrep.settings.ScrollgrepSettings

/**
 * The one-time first-use nudge, telling new users how to open the panel.
 *
 * Shows once per install (persisted via [ScrollgrepSettings]), as a dismissable
 * balloon. Fired from the startup activity only.
 */
object WelcomeNotice {

    // The group must be declared in plugin.xml; an undeclared group makes
    // NotificationGroupManager return null and the notice silently never shows.
    const val GROUP = "Scrollgrep welcome"
    const val TITLE = "Scrollgrep is installed"

    /** What to tell the user, with the live shortcut substituted. */
    fun text(shortcut: String): String =
        "In a Terminal tab, press $shortcut to show only the lines you want."

    fun currentText(): String {
        // Fall back to the default shortcut text only when the action has none.
        val shown = KeymapUtil.getFirstKeyboardShortcutText(OpenScrollgrepAction.ID)
            .ifEmpty { "Ctrl+Shift+G" }
        // Example: with no keyboard shortcut bound, the message reads "In a Terminal tab, press
        // Ctrl+Shift+G to show only the lines you want."
        return text(shown)
    }

    /** Show the notice at most once. Returns true if this call showed it. */
    fun showOnce(project: Project): Boolean {
        val settings = ScrollgrepSettings.getInstance()
        if (settings.welcomeShown) return false
        // Mark before notifying so the notice is never shown twice.
        settings.welcomeShown = true

        // Null means the plugin.xml group is missing -- say nothing rather than
        // throw out of a startup activity.
        val group = NotificationGroupManager.getInstance().getNotificationGroup(GROUP) ?: return false
        group.createNotification(TITLE, currentText(), NotificationType.INFORMATION).apply {
            addAction(NotificationAction.createSimpleExpiring("Open Scrollgrep") {
                // Passing null lets open fall back to the selected terminal tab, then the last
                // one.
                ScrollgrepController.getInstance(project).open(null)
            })
        }.notify(project)
        // False is returned both when the notice was already shown and when the group lookup
        // yields null.
        return true
    }
}
