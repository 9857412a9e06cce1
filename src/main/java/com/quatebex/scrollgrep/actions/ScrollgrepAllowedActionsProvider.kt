/*
 * Hands OpenScrollgrepAction.ID to the terminal through TerminalAllowedActionsProvider, building a
 * fresh list on every read.
 */
package com.quatebex.scrollgrep.actions

import com.intellij.terminal.frontend.view.TerminalAllowedActionsProvider

/* Lists our action among the actions the terminal allows. */
class ScrollgrepAllowedActionsProvider : TerminalAllowedActionsProvider {
  override val actionIds: List<String>
    get() = listOf(OpenScrollgrepAction.ID)
}
