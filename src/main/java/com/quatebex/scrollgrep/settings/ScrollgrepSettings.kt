/*
 * Holds application-wide history, memory and watch-grouping limits and a welcome flag in
 * scrollgrep.xml. Each number is clamped both when the platform loads saved state and when a
 * caller assigns it, so readers always see values within range. Each clamped setter then publishes
 * settingsChanged on the application message bus. Setting welcomeShown and loading state publish
 * nothing.
 */
package com.quatebex.scrollgrep.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.quatebex.scrollgrep.core.FilterEngine

/**
 * Application-level (cross-project), user-facing settings.
 * Persists history cap / memory ceiling / watch grouping / the welcome flag
 * and fires a [SettingsListener.TOPIC] on change. Not value-typed, so an explicit
 * loadState clamps untrusted values. Values are clamped on set as well.
 */
@Service(Service.Level.APP)
@State(name = "ScrollgrepSettings", storages = [Storage("scrollgrep.xml")])
class ScrollgrepSettings : PersistentStateComponent<ScrollgrepSettings.State> {

    class State {
        /**
         * Defaults apply when nothing is saved; 200,000 already lies within
         * MIN_HISTORY..MAX_HISTORY.
         */
        var historyLimit: Int = FilterEngine.DEFAULT_HISTORY_LIMIT
        var memoryLimitMb: Int = DEFAULT_MEMORY_MB
        var watchGroupSeconds: Int = DEFAULT_WATCH_GROUP_SECONDS
        var welcomeShown: Boolean = false
    }

    private var state = State()

    override fun getState(): State = state

    override fun loadState(s: State) {
        // Saved 50 loads as 1,000, and 5,000,000 loads as 1,000,000.
        s.historyLimit = s.historyLimit.coerceIn(MIN_HISTORY, MAX_HISTORY)
        s.memoryLimitMb = s.memoryLimitMb.coerceIn(MIN_MEMORY_MB, MAX_MEMORY_MB)
        // Saved 0 loads as 1, and 90 loads as 60.
        s.watchGroupSeconds = s.watchGroupSeconds.coerceIn(1, 60)
        state = s
    }

    /**
     * The setter publishes even when the clamped value equals the old one.
     */
    var historyLimit: Int
        get() = state.historyLimit
        set(v) { state.historyLimit = v.coerceIn(MIN_HISTORY, MAX_HISTORY); changed() }

    /** Memory ceiling, MiB. */
    var memoryLimitMb: Int
        get() = state.memoryLimitMb
        set(v) { state.memoryLimitMb = v.coerceIn(MIN_MEMORY_MB, MAX_MEMORY_MB); changed() }

    /** The same ceiling in bytes. */
    val memoryLimitBytes: Long get() = memoryLimitMb.toLong() * 1024 * 1024

    /** Seconds for the watch grouping. */
    var watchGroupSeconds: Int
        get() = state.watchGroupSeconds
        set(v) { state.watchGroupSeconds = v.coerceIn(1, 60); changed() }

    /** One-time welcome flag. */
    var welcomeShown: Boolean
        get() = state.welcomeShown
        set(v) { state.welcomeShown = v }

    /**
     * syncPublisher calls every subscriber on the calling thread before the setter returns.
     */
    private fun changed() {
        ApplicationManager.getApplication().messageBus.syncPublisher(SettingsListener.TOPIC).settingsChanged()
    }

    /**
     * These bounds govern both load and set. At MAX_MEMORY_MB 1024, memoryLimitBytes reaches
     * 1,073,741,824, which is computed in Long.
     */
    companion object {
        const val MIN_HISTORY = 1_000
        const val MAX_HISTORY = 1_000_000
        const val DEFAULT_WATCH_GROUP_SECONDS = 2
        const val DEFAULT_MEMORY_MB = 32
        const val MIN_MEMORY_MB = 4
        const val MAX_MEMORY_MB = 1024

        fun getInstance(): ScrollgrepSettings =
            ApplicationManager.getApplication().getService(ScrollgrepSettings::class.java)
    }
}
