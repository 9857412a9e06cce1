/*
 * Shared contract for accent forms such as AccentForm.composed, so that matches found in text can
 * be reported at offsets in the original line.
 */
package com.quatebex.scrollgrep.core

/* An alternative form of a line. [heldRange] maps a start..endExclusive range
 * in [text] back to an offset range in the line the form was built from. */
interface AltForm {
  val text: String
  fun heldRange(start: Int, endExclusive: Int): IntRange
}
