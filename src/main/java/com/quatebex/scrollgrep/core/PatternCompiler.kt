/*
 * Compiles a PatternSpec into a java.util.regex Pattern wrapped in a CompileResult. The text is
 * NFC-normalized and becomes a regex body, either through GrepSyntax or as quoted literal text.
 * That body may be wrapped in word lookarounds and is compiled with the case flags. Syntax and
 * compile failures come back as Error messages rather than exceptions, and translation warnings
 * travel with the Ok result.
 */
package com.quatebex.scrollgrep.core

import java.text.Normalizer
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

object PatternCompiler {
    fun compile(spec: PatternSpec): CompileResult {
        // NFC up front: an NFD search term (composing accent as base + U+0301) must still
        // hit NFC output lines, and vice versa.
        val text = Normalizer.normalize(spec.text, Normalizer.Form.NFC)
        var warnings = emptyList<String>()
        // In literal mode "a\tb" becomes quote("a") + "(?:\t| {1,8})" + quote("b"); empty pieces
        // add nothing, so leading or trailing tabs still work.
        val body = if (spec.regex) {
            // Strip an outer .* only in substring mode; whole-word mode keeps the body verbatim.
            val source = if (spec.wholeWord) text else GrepSyntax.stripOuterDotStar(text)
            try {
                val translation = GrepSyntax.translate(source)
                warnings = translation.warnings
                translation.regex
            } catch (e: GrepSyntax.SyntaxError) {
                return CompileResult.Error(e.message ?: "Invalid regular expression")
            }
        } else {
            // Non-regex: a tab matches a tab or 1-8 spaces; other text matches literally.
            text.split('\t').joinToString("(?:\\t| {1,8})") { if (it.isEmpty()) "" else Pattern.quote(it) }
        }
        // The lookarounds keep "cat" from matching inside "concat" but let it match in "cat.".
        val pattern = buildString {
            if (spec.wholeWord) append("(?<!").append(WORD).append(")(?:").append(body).append(")(?!").append(WORD).append(")")
            else append(body)
        }
        val flags = if (spec.matchCase) 0 else (Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
        return try {
            CompileResult.Ok(CompiledPattern(spec, Pattern.compile(pattern, flags), warnings))
        } catch (e: PatternSyntaxException) {
            CompileResult.Error(e.description + if (e.index >= 0) " near index ${e.index}" else "")
        } catch (_: StackOverflowError) {
            // Deeply nested patterns can overflow the stack while compiling.
            CompileResult.Error("Pattern is too complex")
        }
    }

    // Letters, digits and underscore count as word characters.
    private const val WORD = "[\\p{L}\\p{N}_]"
}
