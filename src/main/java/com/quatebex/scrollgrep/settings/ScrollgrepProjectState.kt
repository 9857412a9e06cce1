/*
 * Keeps one project's pattern bank, context-line count and named presets in a single state object,
 * which the platform reads through getState and replaces through loadState. Callers pass and
 * receive PatternSpec lists: these are converted to PatternState on write and mapped back into new
 * lists on read. Saving or deleting a preset also updates selectedPreset.
 */
package com.quatebex.scrollgrep.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.project.Project
import com.quatebex.scrollgrep.core.CompiledFilter
import com.quatebex.scrollgrep.core.FilterEngine
import com.quatebex.scrollgrep.core.PatternSpec

/**
 * Per-project settings + state: the pattern bank, the context-line setting,
 * and saved presets. Everything persists to the workspace file; the bank is
 * capped at 8 patterns and the context lines are clamped to 0..20 on load.
 */
@Service(Service.Level.PROJECT)
@State(name = "ScrollgrepProject", storages = [Storage(StoragePathMacros.WORKSPACE_FILE)])
class ScrollgrepProjectState : PersistentStateComponent<ScrollgrepProjectState.State> {

    /**
     * Mutable properties with defaults and a no-arg constructor, the shape the platform's
     * serializer needs to write and restore it.
     */
    class State {
        var patterns: MutableList<PatternState> = mutableListOf()   // the pattern bank
        var contextLines: Int = 0
        var presets: MutableList<PresetState> = mutableListOf()     // saved presets
        var selectedPreset: String? = null   // last selected/saved preset
    }

    private var state = State()

    override fun getState(): State = state

    override fun loadState(s: State) {
        // Keeps the first 8 in stored order, so a file holding 11 patterns loads as its first 8.
        // The cap is applied only here, on load.
        if (s.patterns.size > CompiledFilter.MAX_PATTERNS) {
            s.patterns = s.patterns.take(CompiledFilter.MAX_PATTERNS).toMutableList()
        }
        s.contextLines = s.contextLines.coerceIn(0, FilterEngine.MAX_CONTEXT)
        // The incoming object becomes the live state, so later getState calls hand back this same
        // instance.
        state = s
    }

    /** The live (bank) list. */
    fun patterns(): List<PatternSpec> = state.patterns.map { it.toSpec() }

    /** Replace the live (bank) list. */
    fun setPatterns(specs: List<PatternSpec>) {
        // Replaces the whole bank rather than merging into it.
        state.patterns = specs.map { PatternState(it) }.toMutableList()
    }

    /**
     * Assignments are clamped like loaded values: 25 stores 20 and -3 stores 0.
     */
    var contextLines: Int
        get() = state.contextLines
        set(v) { state.contextLines = v.coerceIn(0, FilterEngine.MAX_CONTEXT) }

    // ─── presets ─────────────────────────────────────────────────────────────────

    fun presetNames(): List<String> = state.presets.map { it.name }

    /**
     * Returns null when no preset has exactly this name; the match is case-sensitive.
     */
    fun preset(name: String): List<PatternSpec>? =
        state.presets.firstOrNull { it.name == name }?.patterns?.map { it.toSpec() }

    fun savePreset(name: String, specs: List<PatternSpec>) {
        // Trimming makes " logs " and "logs" save under one name; a blank name makes require throw
        // IllegalArgumentException.
        val trimmed = name.trim()
        require(trimmed.isNotEmpty())
        // Removing first makes a save overwrite a preset of the same name instead of adding a
        // second one.
        state.presets.removeIf { it.name == trimmed }
        state.presets.add(PresetState(trimmed, specs))
        // The sort ignores case, so "alpha" comes before "Beta"; presetNames returns this order.
        state.presets.sortBy { it.name.lowercase() }
        state.selectedPreset = trimmed
    }

    fun deletePreset(name: String) {
        state.presets.removeIf { it.name == name }
        // The name is not trimmed here, so the selection is cleared only on an exact match.
        if (state.selectedPreset == name) state.selectedPreset = null
    }

    var selectedPreset: String?
        get() = state.selectedPreset
        set(v) { state.selectedPreset = v }

    /** Non-empty bank patterns flagged for watching. */
    fun watchPatterns(): List<PatternSpec> = patterns().filter { it.watch && !it.isEmpty }

    companion object {
        fun getInstance(project: Project): ScrollgrepProjectState =
            project.getService(ScrollgrepProjectState::class.java)
    }
}
