/*
 * Outcome of compiling a pattern, holding either the compiled pattern or an error message.
 */
package com.quatebex.scrollgrep.core

sealed interface CompileResult {
  data class Ok(val pattern: CompiledPattern) : CompileResult
  data class Error(val message: String) : CompileResult
}
