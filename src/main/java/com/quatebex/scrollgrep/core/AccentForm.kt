/*
 * Builds accent variants of a line. Restore splits precomposed letters into a base plus Latin
 * combining marks, but only inside words that already carry such a mark. Composed merges
 * base-plus-mark runs into NFC and keeps an offset map back to the original. Both return early
 * when the line has no mark in U+0300..U+036F.
 */
package com.quatebex.scrollgrep.core

import java.text.Normalizer

/* Helpers for alternative forms of a line around Latin combining marks
 * (U+0300..U+036F). */
object AccentForm {

  private fun isLatinMark(c: Char): Boolean = c in '\u0300'..'\u036F'

  private fun hasLatinMark(s: CharSequence): Boolean = s.any { isLatinMark(it) }

  /* Decomposes every whitespace-separated word that contains a Latin mark;
   * whitespace and other words are kept as they are. */
  fun restore(line: String): String {
    if (!hasLatinMark(line)) return line
    return buildString(line.length + 8) {
      var i = 0
      while (i < line.length) {
        if (line[i].isWhitespace()) {
          append(line[i]); i++
          continue
        }
        val start = i
        while (i < line.length && !line[i].isWhitespace()) i++
        val word = line.substring(start, i)
        // Words without a mark are copied unchanged, so "né" stays precomposed even when another
        // word on the line holds a mark.
        append(if (hasLatinMark(word)) decomposeLatin(word) else word)
      }
    }
  }

  /* A code point is replaced by its NFD form only when everything after its
   * base character is a Latin mark. */
  private fun decomposeLatin(word: String): String = buildString(word.length + 4) {
    var i = 0
    while (i < word.length) {
      val cp = word.codePointAt(i)
      val n = Character.charCount(cp)
      val d = Normalizer.normalize(word.substring(i, i + n), Normalizer.Form.NFD)
      // Checking the tail leaves untouched any letter that does not decompose (d has length 1) or
      // whose NFD contains a mark outside the Latin block.
      if (d.length > 1 && d.substring(Character.charCount(d.codePointAt(0))).all { isLatinMark(it) }) append(d)
      else append(word, i, i + n)
      i += n
    }
  }

  /* Composes each character with its following Latin marks (NFC) and records,
   * for every resulting char, its offset in the original line, so ranges can
   * be mapped back. Returns null when nothing changes. */
  fun composed(line: String): AltForm? {
    if (!hasLatinMark(line)) return null

    val sb = StringBuilder(line.length)
    val map = ArrayList<Int>(line.length + 1)
    var i = 0
    while (i < line.length) {
      // Starting j past one whole code point keeps surrogate pairs intact and stops the base
      // itself from being read as a mark.
      var j = i + Character.charCount(line.codePointAt(i))
      while (j < line.length && isLatinMark(line[j])) j++
      val composed = Normalizer.normalize(line.substring(i, j), Normalizer.Form.NFC)
      repeat(composed.length) { k -> map.add(if (k == 0) i else j) }
      sb.append(composed)
      i = j
    }
    // This final entry lets an endExclusive equal to text.length map to the end of the line.
    map.add(line.length)
    val folded = sb.toString()
    // Equality means no run changed, for example when a mark follows a base that has no
    // precomposed form.
    if (folded == line) return null

    val m = map.toIntArray()
    return object : AltForm {
      override val text = folded
      override fun heldRange(start: Int, endExclusive: Int) = m[start] until m[endExclusive]
    }
  }
}
