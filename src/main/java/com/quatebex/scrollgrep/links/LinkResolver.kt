/*
 * Turns link candidates found in a line of text into files of the project. resolveLine runs
 * LinkFinder over the text and resolves each candidate. Where a candidate matches several files,
 * it narrows them by a yarn workspace prefix, and it drops candidates that match nothing. Each
 * lookup runs inside a read action. JVM stack frames are tried by path suffix, then under
 * conventional source roots, then by declared package. Other paths are tried against the given
 * directory, then the project roots, then by suffix. Index lookups return nothing in dumb mode, so
 * while indexing only direct file-system hits resolve.
 */
package com.quatebex.scrollgrep.links

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Resolves [LinkCandidate]s to project [VirtualFile]s.
 */
class LinkResolver(private val project: Project) {

  /**
   * Resolve every link candidate in [text]. When the line starts with a yarn `workspace:task`
   * prefix, candidates matching several files are narrowed to those under that workspace.
   */
  fun resolveLine(text: String, directory: String?): List<ResolvedLink> {
    val candidates = LinkFinder.find(text)
    if (candidates.isEmpty()) return emptyList()
    val taskWorkspace =
      TASK_PREFIX.find(text)?.groupValues?.get(1)?.substringAfterLast('/')
    return candidates.mapNotNull { candidate ->
      var files = resolve(candidate, directory)
      if (files.size > 1 && taskWorkspace != null) {
        // ifEmpty keeps every match when none lies under the workspace, so this step can narrow a
        // link but never lose it.
        files = files.filter { it.path.contains("/$taskWorkspace/") }.ifEmpty { files }
      }
      if (files.isEmpty()) return@mapNotNull null
      ResolvedLink(
        start = candidate.start,
        end = candidate.end,
        files = files,
        line = candidate.line,
        column = candidate.column,
        kind = candidate.kind,
      )
    }
  }

  /**
   * Resolve [c] to files inside a read action. [directory], when given, is the base for
   * relative paths and JVM source roots.
   */
  fun resolve(c: LinkCandidate, directory: String?): List<VirtualFile> =
    ApplicationManager.getApplication().runReadAction<List<VirtualFile>> {
      resolveInReadAction(c, directory)
    }

  /** Caller must hold a read lock. */
  private fun resolveInReadAction(candidate: LinkCandidate, directory: String?): List<VirtualFile> {
    // A disposed project has no usable indices or roots, so nothing resolves.
    if (project.isDisposed) return emptyList()
    if (candidate.kind == LinkKind.JVM_FRAME) {
      val suffix = candidate.pathSuffix ?: candidate.path
      // Non-empty suffix matches are returned at once; an empty result falls through to the
      // source-root probe.
      filesEndingWith(suffix).takeIf { it.isNotEmpty() }?.let { return it }
      if (directory != null && candidate.pathSuffix != null) {
        val module = toPath(directory)
        if (module != null) {
          for (root in JVM_SOURCE_ROOTS) {
            // The first root holding the file wins, so the list order puts main before test and
            // java before kotlin.
            findFile(module.resolve(root).resolve(suffix))?.let { return listOf(it) }
          }
        }
      }
      // Last resort: the declared package must match the frame's class path.
      val pkg = suffix.substringBeforeLast('/', "").replace('/', '.')
      // For suffix "com/a/Foo.kt", pkg is "com.a"; with no slash, pkg is "" and only files without
      // a package declaration match.
      return filesNamed(candidate.path).filter { declaredPackage(it) == pkg }
    }
    val printed = expandHome(candidate.path)
    val path = toPath(printed) ?: return emptyList()
    // Relative paths try the directory first, then each project root, and only then suffix
    // matches, which may yield several files.
    if (!path.isAbsolute) {
      directory?.let { dir ->
        toPath(dir)?.resolve(path)?.let { findFile(it)?.let { f -> return listOf(f) } }
      }
      for (root in projectRoots()) {
        findFile(Paths.get(root.path).resolve(path))?.let {
          return listOf(it)
        }
      }
      return filesEndingWith(printed)
    }
    // An absolute path resolves only to that exact file, never by suffix.
    return listOfNotNull(findFile(path))
  }

  /**
   * A file's declared Java/Kotlin package — '`'-quoted Kotlin segments unquoted, whitespace
   * stripped; empty when there is no package declaration, null when the file can't be read.
   */
  private fun declaredPackage(file: VirtualFile): String? {
    val head =
      try {
        // Only the first 8192 bytes are decoded, so the package regex sees just the head of the
        // file.
        file.inputStream.use { String(it.readNBytes(8192), file.charset) }
      } catch (e: Exception) {
        return null
      }
    // "package `a` . b;" becomes "a.b".
    return PACKAGE.find(head)?.groupValues?.get(1)?.replace("`", "")?.replace(Regex("\\s+"), "")
      ?: ""
  }

  /**
   * The project's local content roots plus the project base path. Caller must hold a read lock.
   */
  private fun projectRoots(): List<VirtualFile> {
    val roots = LinkedHashSet<VirtualFile>()
    // LinkedHashSet keeps content-root order and drops the base directory when it is already a
    // content root.
    ProjectRootManager.getInstance(project).contentRoots.filterTo(roots) { it.isInLocalFileSystem }
    project.basePath?.let { base -> LocalFileSystem.getInstance().findFileByPath(base)?.let { roots.add(it) } }
    return roots.toList()
  }

  /**
   * Files whose path ends with the normalized components of [printed], looked up by the name of
   * the last component.
   */
  private fun filesEndingWith(printed: String): List<VirtualFile> {
    // "./src\..\Foo.kt" gives ["src", "Foo.kt"]; "." and ".." are discarded, not resolved.
    val parts = printed.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." && it != ".." }
    if (parts.isEmpty()) return emptyList()
    // The leading slash forces whole-component matching, so "/Foo.kt" does not match
    // ".../MyFoo.kt".
    val suffix = "/" + parts.joinToString("/")
    return filesNamed(parts.last()).filter { it.path.endsWith(suffix) }
  }

  /**
   * Project files with [name], sorted by path — empty during dumb mode (indices unavailable).
   */
  private fun filesNamed(name: String): List<VirtualFile> {
    if (DumbService.isDumb(project)) return emptyList()
    // Sorting by path gives a stable order among several matches.
    return FilenameIndex.getVirtualFilesByName(name, GlobalSearchScope.projectScope(project))
      .filter { !it.isDirectory }
      .sortedBy { it.path }
  }

  private fun findFile(p: Path): VirtualFile? =
    LocalFileSystem.getInstance().findFileByNioFile(p.normalize())?.takeIf { !it.isDirectory }

  private fun expandHome(p: String): String =
    if (p.startsWith("~/")) System.getProperty("user.home") + p.substring(1) else p

  private fun toPath(p: String): Path? =
    try {
      Paths.get(p)
    } catch (e: InvalidPathException) {
      // An unparsable path yields null, which makes the candidate resolve to nothing instead of
      // throwing.
      null
    }

  companion object {
    /** `workspace:task: ...` — the yarn per-workspace task prefix. */
    private val TASK_PREFIX = Regex("""^([@\w./-]+):[\w.-]+(?::[\w.-]+)*: """)
    private val JVM_SOURCE_ROOTS = listOf("src/main/java", "src/test/java", "src/main/kotlin", "src/test/kotlin")

    /** declared package of a .java/.kt source — '`'-quoted Kotlin segments included. */
    private val PACKAGE = Regex("""(?m)^\s*package\s+([\w.`\s]+?)\s*(?:;|$)""")

    /** Project-relative display path. */
    fun relativeLabel(project: Project, file: VirtualFile): String {
      val base = project.basePath ?: return file.path
      // Files outside the base directory keep their absolute path.
      return if (file.path.startsWith("$base/")) file.path.removePrefix("$base/") else file.path
    }
  }
}
