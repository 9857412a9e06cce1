package com.quatebex.scrollgrep.links

import com.intellij.openapi.vfs.VirtualFile

/** A [LinkCandidate] at [start, end) resolved to project files. */
data class ResolvedLink(
  val start: Int,
  val end: Int,
  val files: List<VirtualFile>,
  val line: Int?,
  val column: Int?,
  val kind: LinkKind,
)
