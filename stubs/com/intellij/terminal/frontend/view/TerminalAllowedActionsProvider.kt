/* Stand-in for the IDE Terminal plug-in's TerminalAllowedActionsProvider (see README): names actions
   whose keystrokes a terminal tab hands to the IDE instead of the shell. */
package com.intellij.terminal.frontend.view

interface TerminalAllowedActionsProvider {
    val actionIds: List<String>
}
