/*
 * ScrollgrepSettings publishes on this topic. The call carries no values, so subscribers re-read
 * the settings themselves.
 */
package com.quatebex.scrollgrep.settings

import com.intellij.util.messages.Topic
import kotlin.jvm.JvmField

/**
 * Fired when application settings change.
 */
fun interface SettingsListener {
    fun settingsChanged()

    companion object {
        @JvmField
        val TOPIC: Topic<SettingsListener> =
            Topic.create("Scrollgrep settings", SettingsListener::class.java)
    }
}
