/*
 * The three states a terminal integration can be in: not yet known, working, or unavailable with a
 * reason.
 */
package com.quatebex.scrollgrep.terminal

sealed interface Integration {
  data object Pending : Integration
  data object Available : Integration
  data class Unavailable(val reason: String) : Integration
}
