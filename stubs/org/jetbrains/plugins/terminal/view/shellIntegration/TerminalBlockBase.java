/* Stand-in for the IDE Terminal plug-in's TerminalBlockBase (see README):
   one block of a tab's output in the shell-integration blocks model. */
package org.jetbrains.plugins.terminal.view.shellIntegration;

public interface TerminalBlockBase {
    /** Unique within its tab. */
    long getId();
}
