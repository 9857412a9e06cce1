/*
 * Holds the highlight tint palette and the hint text color, each a JBColor with a light and a dark
 * variant. It also computes the contrast ratio between two colors from their relative luminance.
 */
package com.quatebex.scrollgrep.ui

import com.intellij.ui.JBColor
import java.awt.Color

// Each entry is a (light, dark) pair, picked by the current theme.
object Palette {
    /**
     * color() wraps any index, negative ones too: -1 gives ((-1 % 8) + 8) % 8 = 7, the last entry.
     * Index 9 gives 1.
     */
    val colors: List<JBColor> = listOf(
        JBColor(Color(0xFFE48A), Color(0x6B5A1E)),
        JBColor(Color(0xB9E6A8), Color(0x335F2E)),
        JBColor(Color(0xA8D4F5), Color(0x2B4E6E)),
        JBColor(Color(0xF7B6B6), Color(0x6E2F2F)),
        JBColor(Color(0xD9C2F2), Color(0x4F3A6B)),
        JBColor(Color(0xF9CFA0), Color(0x6E4A24)),
        JBColor(Color(0xA9E8E0), Color(0x245E58)),
        JBColor(Color(0xE3E3E3), Color(0x4A4A4A)),
    )

    /**
     * The names match colors by position.
     */
    val names: List<String> = listOf(
        "Yellow", "Green", "Blue", "Red", "Violet", "Orange", "Teal", "Grey",
    )

    /**
     * Tint color for an index (cycles past the 8 base colors). Each entry is
     * adaptive — picks its light/dark variant based on the current theme.
     */
    fun color(index: Int): JBColor = colors[((index % colors.size) + colors.size) % colors.size]

    // Faint de-emphasized hint text, theme-adaptive: a dark gray on light backgrounds,
    // a light gray on dark.
    val HINT_LIGHT = Color(0x595D64)
    val HINT_DARK = Color(0xA3A7AE)
    val hintForeground: JBColor = JBColor(HINT_LIGHT, HINT_DARK)

    /**
     * WCAG 2.x contrast ratio between two colors: (L_lighter + 0.05) / (L_darker + 0.05).
     * [Color] is the one from java.awt.
     */
    fun contrast(a: Color, b: Color): Double {
        val la = luminance(a)
        val lb = luminance(b)
        val lighter = maxOf(la, lb)
        val darker = minOf(la, lb)
        // White against black gives (1.0 + 0.05) / (0.0 + 0.05) = 21, the largest possible ratio.
        // Equal colors give 1.
        return (lighter + 0.05) / (darker + 0.05)
    }

    private fun luminance(c: Color): Double {
        val r = channel(c.red)
        val g = channel(c.green)
        val b = channel(c.blue)
        // Green is weighted most and blue least, so equal channel values do not give equal
        // luminance.
        return 0.2126 * r + 0.7152 * g + 0.0722 * b
    }

    private fun channel(v: Int): Double {
        val s = v / 255.0
        // Converts a gamma-encoded 0..255 channel to linear light. 255 maps to 1.0, and small
        // values use the linear segment, for example 5 gives about 0.0015.
        return if (s <= 0.03928) s / 12.92 else Math.pow((s + 0.055) / 1.055, 2.4)
    }
}
