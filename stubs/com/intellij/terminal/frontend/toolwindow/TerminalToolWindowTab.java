/* Stand-in for the IDE Terminal plug-in's TerminalToolWindowTab (see README):
   one tab of the Terminal tool window, its view and its content. */
package com.intellij.terminal.frontend.toolwindow;

import com.intellij.terminal.frontend.view.TerminalView;
import com.intellij.ui.content.Content;

public final class TerminalToolWindowTab {
    private final TerminalView view;
    private final Content content;

    TerminalToolWindowTab(TerminalView view, Content content) {
        this.view = view;
        this.content = content;
    }

    public TerminalView getView() { return view; }

    public Content getContent() { return content; }
}
