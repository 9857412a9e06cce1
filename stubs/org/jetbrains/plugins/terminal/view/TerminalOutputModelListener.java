/* Stand-in for the IDE Terminal plug-in's TerminalOutputModelListener (see README):
   told on the EDT after a TerminalOutputModel's text changed. */
package org.jetbrains.plugins.terminal.view;

public interface TerminalOutputModelListener {
    void afterContentChanged(TerminalContentChangeEvent event);
}
