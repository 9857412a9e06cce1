/* Stand-in for the IDE Terminal plug-in's TerminalToolWindowTabsManager (see README): a project service
   that creates terminal tabs in the "Terminal" tool window, lists them and tells its listeners. */
package com.intellij.terminal.frontend.toolwindow;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.terminal.frontend.view.TerminalView;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TerminalToolWindowTabsManager implements Disposable {
    private static final String TOOL_WINDOW_ID = "Terminal";

    private final Project project;
    private final List<TerminalToolWindowTab> tabs = new CopyOnWriteArrayList<>();
    private final List<TerminalTabsManagerListener> listeners = new CopyOnWriteArrayList<>();

    public TerminalToolWindowTabsManager(Project project) { this.project = project; }

    public static TerminalToolWindowTabsManager getInstance(Project project) {
        return project.getService(TerminalToolWindowTabsManager.class);
    }

    /** The open tabs, oldest first. */
    public List<TerminalToolWindowTab> getTabs() { return List.copyOf(tabs); }

    /** The listener is removed when parent is disposed. */
    public void addListener(Disposable parent, TerminalTabsManagerListener listener) {
        listeners.add(listener);
        Disposer.register(parent, () -> listeners.remove(listener));
    }

    public Builder createTabBuilder() { return new Builder(); }

    /** The project closes: end the shells of the tabs still open. */
    @Override
    public void dispose() {
        for (TerminalToolWindowTab tab : tabs) Disposer.dispose(tab.getView());
    }

    private String freeName() {
        String name = "Local";
        for (int n = 2; nameTaken(name); n++) name = "Local (" + n + ")";
        return name;
    }

    private boolean nameTaken(String name) {
        for (TerminalToolWindowTab tab : tabs) if (name.equals(tab.getContent().getDisplayName())) return true;
        return false;
    }

    public final class Builder {
        private String tabName;
        private String workingDirectory;
        private boolean requestFocus;

        private Builder() {}

        public Builder tabName(String name) { tabName = name; return this; }

        public Builder workingDirectory(String directory) { workingDirectory = directory; return this; }

        /** Every command starts its own shell when it runs, so there is no session start to defer. */
        public Builder deferSessionStartUntilUiShown(boolean defer) { return this; }

        public Builder requestFocus(boolean focus) { requestFocus = focus; return this; }

        /** Call on the EDT. Closing the tab's content ends its shell and removes the tab. */
        public TerminalToolWindowTab createTab() {
            String name = tabName != null ? tabName : freeName();
            String dir = workingDirectory != null ? workingDirectory
                    : project.getBasePath() != null ? project.getBasePath() : System.getProperty("user.home");
            TerminalView view = new TerminalView(dir);
            Content content = ContentFactory.getInstance().createContent(view.getComponent(), name, false);
            content.setPreferredFocusableComponent(view.getPreferredFocusableComponent());
            TerminalToolWindowTab tab = new TerminalToolWindowTab(view, content);
            Disposer.register(content, view);
            Disposer.register(content, () -> tabs.remove(tab));
            tabs.add(tab);

            ToolWindowManager manager = ToolWindowManager.getInstance(project);
            ToolWindow window = manager.getToolWindow(TOOL_WINDOW_ID);
            if (window == null) window = manager.registerToolWindow(TOOL_WINDOW_ID, (ToolWindowFactory) null);
            ContentManager contents = window.getContentManager();
            contents.addContent(content);
            contents.setSelectedContent(content, requestFocus);
            for (TerminalTabsManagerListener l : listeners) l.tabAdded(tab);
            return tab;
        }
    }
}
