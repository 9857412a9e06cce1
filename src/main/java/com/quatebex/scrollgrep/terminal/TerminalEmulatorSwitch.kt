/*
 * Reads and clears the registry flag that selects the Ghostty terminal emulator, and records for
 * each terminal view the setting that was active when it opened. Later checks then judge a view by
 * the setting it opened with rather than the current one.
 */
package com.quatebex.scrollgrep.terminal

import com.intellij.openapi.util.registry.Registry
import com.intellij.terminal.frontend.view.TerminalView
import java.util.MissingResourceException
import java.util.WeakHashMap

object TerminalEmulatorSwitch {
  const val REGISTRY_KEY: String = "terminal.use.ghostty.emulator"

  /** The registry setting, or null when the key is not registered. */
  fun ghosttyOn(): Boolean? =
    try {
      Registry.get(REGISTRY_KEY).asBoolean()
    } catch (_: MissingResourceException) {
      null
    }

  fun useJediTerm() {
    Registry.get(REGISTRY_KEY).setValue(false)
  }

  /**
   * Weak keys let views that are no longer referenced drop out without explicit removal; every
   * access synchronizes on the map itself.
   */
  private val openedOnGhostty = WeakHashMap<TerminalView, Boolean>()

  /** Remembers which emulator setting was active when [view] opened. */
  fun tabOpened(view: TerminalView) {
    // When the key is not registered nothing is recorded, so mayHaveSkipped falls back to the
    // current setting, which is then also unknown and counts as false.
    val on = ghosttyOn() ?: return
    synchronized(openedOnGhostty) { openedOnGhostty[view] = on }
  }

  /** True if [view] was opened on Ghostty; unknown views fall back to the
   *  current setting. */
  fun mayHaveSkipped(view: TerminalView): Boolean =
    synchronized(openedOnGhostty) { openedOnGhostty[view] } ?: (ghosttyOn() == true)
}
