/*
 * Converts a PatternSpec into a flat object whose fields hold only XML-storable values, and back
 * again through toSpec. The secondary constructor does the outgoing step, escaping characters XML
 * 1.0 cannot hold. toSpec reverses it, preferring the escaped copy and falling back to the plain
 * text. Values stored outside the expected range are clamped on the way back.
 */
package com.quatebex.scrollgrep.settings

import com.quatebex.scrollgrep.core.PatternMode
import com.quatebex.scrollgrep.core.PatternSpec

/**
 * XML-serializable form of a [PatternSpec].
 *
 * `text` carries only characters legal in XML 1.0. When the pattern holds others
 * (U+0000–U+001F except tab, plus U+FFFE/U+FFFF), the full text is also stored in
 * `encodedText` with those characters and '%' written as "%xxxx" hex escapes, and
 * [toSpec] decodes it.
 */
class PatternState {
    var text: String = ""
    var encodedText: String? = null
    var matchCase: Boolean = false
    var wholeWord: Boolean = false
    var regex: Boolean = false
    var exclude: Boolean = false
    var colorIndex: Int = 0
    var watch: Boolean = false

    /**
     * Leaves every field at its default so the object can be created empty and filled field by
     * field.
     */
    constructor()

    constructor(spec: PatternSpec) {
        text = spec.text
        // Escape only when needed. '%' escapes itself so decoding is exact.
        if (spec.text.any { notXml(it) }) {
            val builder = StringBuilder()
            for (char in spec.text) {
                // Example: "a", U+0001, "%" becomes encodedText "a%0001%0025" and text "a%".
                if (notXml(char) || char == '%') builder.append(String.format("%%%04x", char.code))
                else builder.append(char)
            }
            encodedText = builder.toString()
            // text keeps only the legal characters, so it drops the escaped ones; the exact
            // pattern survives only in encodedText.
            text = spec.text.filter { !notXml(it) }
        }
        matchCase = spec.matchCase
        wholeWord = spec.wholeWord
        regex = spec.regex
        // Only EXCLUDE sets the flag; every other mode reads back as INCLUDE in toSpec.
        exclude = spec.mode == PatternMode.EXCLUDE
        colorIndex = spec.colorIndex
        watch = spec.watch
    }

    fun toSpec(): PatternSpec {
        // A failed decode yields null, so the elvis falls back to the filtered text instead of
        // failing.
        val patternText = encodedText?.let { decode(it) } ?: text
        // colorIndex is clamped, so a stored 9 reads back as 7 and -1 as 0.
        return PatternSpec(
            text = patternText,
            matchCase = matchCase,
            wholeWord = wholeWord,
            regex = regex,
            mode = if (exclude) PatternMode.EXCLUDE else PatternMode.INCLUDE,
            colorIndex = colorIndex.coerceIn(0, 7),
            watch = watch,
        )
    }

    private companion object {
        /** True for characters not allowed anywhere in an XML 1.0 document (tab is allowed). */
        fun notXml(char: Char): Boolean =
            (char.code < 0x20 && char != '\t') || char.code == 0xFFFE || char.code == 0xFFFF

        /** Null when decoding fails. */
        fun decode(text: String): String? = try {
            // Matches exactly four lowercase hex digits, the shape "%04x" writes; anything else
            // after '%' is left as is.
            Regex("%([0-9a-f]{4})").replace(text) {
                it.groupValues[1].toInt(16).toChar().toString()
            }
        } catch (_: Exception) {
            null
        }
    }
}
