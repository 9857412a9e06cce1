/* Stand-in for the IDE Terminal plug-in's TerminalBlockAddedEvent (see README);
   the plug-in reads nothing from it, so it carries nothing. */
package org.jetbrains.plugins.terminal.view.shellIntegration;

public final class TerminalBlockAddedEvent {
}
