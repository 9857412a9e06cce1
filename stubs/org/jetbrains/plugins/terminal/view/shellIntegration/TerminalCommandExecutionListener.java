/* Stand-in for the IDE Terminal plug-in's TerminalCommandExecutionListener (see README):
   told on the EDT when a shell command starts and when it finishes. */
package org.jetbrains.plugins.terminal.view.shellIntegration;

public interface TerminalCommandExecutionListener {
    void commandStarted(TerminalCommandStartedEvent event);

    void commandFinished(TerminalCommandFinishedEvent event);
}
