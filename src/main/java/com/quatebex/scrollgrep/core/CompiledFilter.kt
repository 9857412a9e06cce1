/*
 * Combines compiled include and exclude patterns into a line filter that decides whether each line
 * is shown and which coloured spans to highlight. compile() is the only way to build a non-empty
 * instance: it sends each non-blank spec through PatternCompiler into the include or exclude list.
 * evaluate() then checks the excludes before the includes.
 */
package com.quatebex.scrollgrep.core

/**
 * All include patterns are OR'd; exclude patterns are OR'd. A line is shown iff
 * no exclude matched it (or any of its alt forms) and (no includes exist OR
 * some include matched it or one of its alt forms).
 * No include AND no exclude => no filter is active; evaluate() returns null.
 */
class CompiledFilter private constructor(
    val includes: List<CompiledPattern>,
    val excludes: List<CompiledPattern>,
) {
    fun isEmpty(): Boolean = includes.isEmpty() && excludes.isEmpty()

    fun getWarnings(): List<String> = (includes + excludes).flatMap { it.warnings }.distinct()

    /**
     * @return null = no filter is active or the line is hidden; an empty list =
     *   the line is shown but has no highlight spans; otherwise a non-empty
     *   list of highlight spans.
     */
    fun evaluate(line: CharSequence, alts: List<AltForm> = emptyList()): List<Highlight>? {
        if (isEmpty()) return null
        // Excludes are checked first, so an exclusion always wins, even over a line that an
        // include would highlight.
        if (excludes.any { ex -> ex.matches(line) || alts.any { ex.matches(it.text) } }) return null
        if (includes.isEmpty()) return emptyList()

        var highlights: MutableList<Highlight>? = null
        var anyInclude = false
        for (inc in includes) {
            // Fall back to the first alt form that matches, mapping its spans back onto the line.
            val ranges = inc.find(line)
                ?: alts.firstNotNullOfOrNull { a ->
                    inc.find(a.text)?.map { a.heldRange(it.first, it.last + 1) }
                }
                ?: continue
            anyInclude = true
            // A match made only of zero-length spans still counts as an include hit but adds no
            // highlights.
            if (ranges.isEmpty()) continue
            val dst = highlights
                ?: ArrayList<Highlight>(ranges.size).also { highlights = it }
            for (r in ranges) {
                // Spans are appended in include order, so spans from different includes may
                // overlap and are not sorted by position. Each span takes the colour of the
                // include that found it.
                dst.add(Highlight(r.first, r.last + 1, inc.spec.colorIndex))
            }
        }
        // Includes exist but none matched the line or any alt form, so the line is hidden.
        if (!anyInclude) return null
        return highlights ?: emptyList()
    }

    /**
     * No alt forms are passed, so only the line text is tested. An empty filter yields false.
     */
    fun matches(line: CharSequence): Boolean = evaluate(line) != null

    companion object {
        const val MAX_PATTERNS = 8

        val EMPTY: CompiledFilter = CompiledFilter(emptyList(), emptyList())

        /**
         * Blank patterns are skipped. The first pattern that fails to compile
         * yields Invalid with its index. More than MAX_PATTERNS specs is a
         * usage error (throws IllegalArgumentException).
         */
        fun compile(specs: List<PatternSpec>): FilterCompileResult {
            require(specs.size <= MAX_PATTERNS) { "At most $MAX_PATTERNS patterns" }
            val inc = ArrayList<CompiledPattern>()
            val exc = ArrayList<CompiledPattern>()
            specs.forEachIndexed { i, spec ->
                if (spec.isEmpty) return@forEachIndexed
                when (val r = PatternCompiler.compile(spec)) {
                    is CompileResult.Error ->
                        return FilterCompileResult.Invalid(i, r.message)
                    is CompileResult.Ok -> {
                        // Any mode other than INCLUDE goes to the exclude list.
                        if (spec.mode == PatternMode.INCLUDE) inc.add(r.pattern) else exc.add(r.pattern)
                    }
                }
            }
            return FilterCompileResult.Ok(CompiledFilter(inc, exc))
        }
    }
}
