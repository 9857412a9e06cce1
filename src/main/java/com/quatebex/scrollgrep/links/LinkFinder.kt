/*
 * Scans one log line for clickable file references and returns them as LinkCandidates sorted by
 * start offset. Rules run from most specific to most general: URL, JVM frame, Python, Node, Go,
 * then bare path. They share a per-character claimed mask, so a later rule only reports text that
 * no earlier rule took. Each rule checks only the span it will underline but claims its whole
 * match. Bare paths are filtered last to drop single words, trailing periods and version-like
 * tokens.
 */
package com.quatebex.scrollgrep.links

import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * File-path detection for log lines. Deliberately includes bare relative paths, not only
 * stack-trace frames.
 *
 * Matching uses a per-character claim mask: the URL rule consumes the whole `https://...`
 * span before the path rule runs, so a url tail is never reported a second time as a path.
 * Trailing punctuation is trimmed from `file://` URLs.
 *
 * Pure logic, no IDE classes.
 */
object LinkFinder {

    private val URL = Pattern.compile("\\b[A-Za-z][A-Za-z0-9+.-]*://\\S+")

    /** `at com.x.Foo.bar(Foo.kt:42)`: path resolves by file name plus package dir. */
    private val JVM = Pattern.compile(
        "\\bat\\s+(?:[\\w.$-]+/)*((?:[\\w$]+\\.)*[\\w$]+)\\.[\\w$<>-]+\\(([\\w$-]+\\.(?:java|kt|kts|scala|groovy|clj|cljc|cljs)):(\\d+)\\)"
    )

    /** `  File "/x/foo.py", line 12, in fn` */
    private val PYTHON = Pattern.compile("File \"([^\"]+)\", line (\\d+)")

    /** `    at anyFunction (/x/foo.js:12:5)` or a bare `    at /x/foo.js:12:5` */
    private val NODE = Pattern.compile(
        "\\bat\\s+(?:[^()]*?\\s\\()?((?:file://)?(?:[A-Za-z]:[\\\\/]|/|\\.{1,2}/)?[^\\s():]+\\.(?:m?js|cjs|mts|cts|ts|tsx|jsx|vue|svelte)):(\\d+):(\\d+)\\)?"
    )

    /** An absolute (or windows) .go frame line: `/abs/consumer.go:88 +0x210`. */
    private val GO = Pattern.compile(
        "^\\s+((?:[A-Za-z]:)?/[^\\s:]+\\.go):(\\d+)(?:\\s+\\+0x[0-9a-fA-F]+)?"
    )

    /**
     * An explicit bare path: a token carrying a slashed separator, tilde, dot-segment,
     * absolute root, OR a file extension. The extension-only branch is what catches
     * unslashed repo paths like `events.ts` and `Foo.kt` in `git status`, `ls` and compiler
     * output. Version strings and numbers are rejected below by isVersionOrNumber. Never
     * a bare word.
     */
    private val PATH = Pattern.compile(
        "(?<![\\w.@+\\\\/-])((?:[A-Za-z]:[\\\\/]|~/|\\.{1,2}/|/)?(?:(?:[\\w@+.-]+[\\\\/])+[\\w@+-][\\w@+.-]*|[\\w@+-][\\w@+-]*(?:\\.[\\w@+-]+)*\\.[A-Za-z][A-Za-z0-9]*))(?::(\\d+)(?::(\\d+))?)?"
    )

    /**
     * True for tokens that cannot be real file paths despite having a dot in them: version strings
     * like `0.1.0` or `v1.2.3`, and pure number strings.
     */
    private fun isVersionOrNumber(text: String): Boolean {
        // Pure number string: "3.14", "1.2.3", "0.1.0" (any length)
        val isPureNumber = text.all { it.isDigit() || it == '.' }
        if (isPureNumber) return true
        // Version-like: optional 'v', dotted digits, then an optional alphanumeric/hyphen tail
        val versionPattern = Regex("""v?\d+(\.\d+)+[A-Za-z0-9-]*""")
        // Rejects tokens such as v1.2.3 or 1.2.3rc1: an optional v, dotted digits, then a letter,
        // digit or hyphen tail.
        return versionPattern.matches(text)
    }

    fun find(line: String): List<LinkCandidate> {
        if (line.isEmpty()) return emptyList()
        // One flag per character of the line; true means an earlier rule owns that character.
        val claimed = BooleanArray(line.length)
        val out = ArrayList<LinkCandidate>()

        eachMatch(URL, line) { m ->
            val raw = m.group()
            if (raw.startsWith("file://")) {
                val trimmed = raw.removePrefix("file://").trimEnd('.', ',', ')', ';', '\'', '"')
                val (p, ln, col) = splitLineCol(trimmed)
                // The end counts the prefix plus the trimmed text, so the trimmed punctuation
                // stays unlinked.
                out += LinkCandidate(m.start(), m.start() + "file://".length + trimmed.length, LinkKind.PATH, p, ln, col)
            }
            // Claimed whole either way, so nothing inside a url ever matches as a path.
            claim(claimed, m.start(), m.end())
        }
        eachMatch(JVM, line) { m ->
            val start = m.start(2)
            val end = m.end(3)
            if (isFree(claimed, start, end)) {
                val cls = m.group(1)
                val file = m.group(2)
                // Build the package-derived suffix: "com/example/Foo.java" for cls="com.example.Foo".
                val pkg = cls.substringBeforeLast('.', missingDelimiterValue = "")
                // With no package, e.g. cls Foo, the suffix is just the file name Foo.kt.
                val suffix = if (pkg.isEmpty()) file else "${pkg.replace('.', '/')}/$file"
                out += LinkCandidate(start, end, LinkKind.JVM_FRAME, file, m.group(3).toIntOrNull(), pathSuffix = suffix)
                claim(claimed, m.start(), m.end())
            }
        }
        eachMatch(PYTHON, line) { m ->
            if (isFree(claimed, m.start(), m.end())) {
                // The span covers the whole File "...", line N text, not just the path.
                out += LinkCandidate(m.start(), m.end(), LinkKind.PYTHON, m.group(1), m.group(2).toIntOrNull())
                claim(claimed, m.start(), m.end())
            }
        }
        eachMatch(NODE, line) { m ->
            val start = m.start(1)
            // Ends after the column digits, leaving any closing parenthesis unlinked.
            val end = m.end(3)
            if (isFree(claimed, start, end)) {
                val p = m.group(1).removePrefix("file://")
                out += LinkCandidate(start, end, LinkKind.NODE, p, m.group(2).toIntOrNull(), m.group(3).toIntOrNull())
                claim(claimed, m.start(), m.end())
            }
        }
        // GO is anchored at line start and needs leading whitespace, so only indented frame lines
        // match.
        eachMatch(GO, line) { m ->
            val start = m.start(1)
            val end = m.end(2)
            if (isFree(claimed, start, end)) {
                out += LinkCandidate(start, end, LinkKind.GO, m.group(1), m.group(2).toIntOrNull())
                claim(claimed, m.start(), m.end())
            }
        }
        // Runs last because it is the broadest rule; anything the specific rules took is already
        // claimed.
        eachMatch(PATH, line) { m ->
            val start = m.start(1)
            var path = m.group(1)
            // Sentence-final period is never part of a filename; trim it but keep span honest.
            while (path.endsWith('.') && m.group(2) == null) path = path.dropLast(1)
            // With a :line or :line:col suffix the span runs to the match end, covering the
            // numbers.
            val end = if (m.group(2) != null) m.end() else start + path.length
            // return@eachMatch only skips this match; the loop continues with the next find.
            if (path.isEmpty() || !isFree(claimed, start, end)) return@eachMatch
            // An unslashed, undotted token is a bare word: require *some* path/extension signal.
            if (!path.contains('/') && !path.contains('\\') && !path.contains('.')) return@eachMatch
            // Reject version strings like 0.1.0, v1.2.3 — they have dots but no real extension.
            if (isVersionOrNumber(path)) return@eachMatch
            out += LinkCandidate(start, end, LinkKind.PATH, path, m.group(2)?.toIntOrNull(), m.group(3)?.toIntOrNull())
            claim(claimed, start, end)
        }
        // Candidates arrive grouped by rule, so sorting restores left-to-right order.
        if (out.size > 1) out.sortBy { it.start }
        return out
    }

    private fun splitLineCol(path: String): Triple<String, Int?, Int?> {
        val m = Regex("^(.*?):(\\d+)(?::(\\d+))?$").find(path) ?: return Triple(path, null, null)
        return Triple(m.groupValues[1], m.groupValues[2].toIntOrNull(), m.groupValues[3].toIntOrNull())
    }

    private inline fun eachMatch(p: Pattern, s: String, f: (Matcher) -> Unit) {
        val m = p.matcher(s)
        while (m.find()) f(m)
    }

    private fun isFree(claimed: BooleanArray, s: Int, e: Int): Boolean {
        // Half-open range: e is exclusive, matching Matcher end offsets.
        for (i in s until e) if (claimed[i]) return false
        return true
    }

    private fun claim(claimed: BooleanArray, s: Int, e: Int) {
        for (i in s until e) claimed[i] = true
    }
}
