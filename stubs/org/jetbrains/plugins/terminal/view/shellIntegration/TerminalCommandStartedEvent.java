/* Stand-in for the IDE Terminal plug-in's TerminalCommandStartedEvent (see README):
   the command block whose command just started. */
package org.jetbrains.plugins.terminal.view.shellIntegration;

public final class TerminalCommandStartedEvent {
    private final TerminalCommandBlock commandBlock;

    public TerminalCommandStartedEvent(TerminalCommandBlock commandBlock) { this.commandBlock = commandBlock; }

    public TerminalCommandBlock getCommandBlock() { return commandBlock; }
}
