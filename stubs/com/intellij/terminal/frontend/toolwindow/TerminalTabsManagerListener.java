/* Stand-in for the IDE Terminal plug-in's TerminalTabsManagerListener (see README):
   told on the EDT when a terminal tab was added. */
package com.intellij.terminal.frontend.toolwindow;

public interface TerminalTabsManagerListener {
    void tabAdded(TerminalToolWindowTab tab);
}
