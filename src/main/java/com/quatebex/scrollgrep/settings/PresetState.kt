/*
 * Holds a preset's name and patterns in a form the settings store can persist; the second
 * constructor turns each PatternSpec into a PatternState.
 */
package com.quatebex.scrollgrep.settings

import com.quatebex.scrollgrep.core.PatternSpec

/** XML-serializable named preset: an ordered snapshot of a pattern list. */
class PresetState {
    var name: String = ""
    var patterns: MutableList<PatternState> = mutableListOf()

    constructor()

    constructor(name: String, specs: List<PatternSpec>) {
        this.name = name
        patterns = specs.map { PatternState(it) }.toMutableList()
    }
}
