/*
 * Immutable record of one command, whose directory, exit code and end line may be null.
 */
package com.quatebex.scrollgrep.core

data class CommandInfo(
  val id: String,
  val command: String,
  val directory: String?,
  val exitCode: Int?,
  val outputStartLine: Long,
  val endLine: Long?,
)
