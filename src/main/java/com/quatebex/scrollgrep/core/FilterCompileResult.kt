/*
 * Carries either the compiled filter or the failing pattern's index and error message.
 */
package com.quatebex.scrollgrep.core

/** Outcome of compiling a whole filter. First bad pattern wins by index. */
sealed interface FilterCompileResult {
    data class Ok(val filter: CompiledFilter) : FilterCompileResult
    data class Invalid(val patternIndex: Int, val message: String) : FilterCompileResult
}
