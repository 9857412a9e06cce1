/* Stand-in for the IDE's ToolWindowManager (see README): the project's registered tool windows. A
 * project service; its tool windows' contents are disposed with the project. */
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ex.ToolWindowManagerListener;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class ToolWindowManager implements Disposable {
    private final Project project;
    private final Map<String, ToolWindow> windows = new LinkedHashMap<>();

    public ToolWindowManager(Project project) {
        this.project = project;
    }

    public static ToolWindowManager getInstance(Project project) {
        return project.getService(ToolWindowManager.class);
    }

    /** The tool window with this id, or null when none is registered. */
    public ToolWindow getToolWindow(String id) {
        return windows.get(id);
    }

    /** Registers a tool window (or returns the one already under [id]); [factory] may be null. */
    public ToolWindow registerToolWindow(String id, ToolWindowFactory factory) {
        ToolWindow window = windows.get(id);
        if (window != null) return window;
        window = new ToolWindow(this, id, factory);
        windows.put(id, window);
        fireStateChanged();
        return window;
    }

    public String[] getToolWindowIds() {
        return windows.keySet().toArray(new String[0]);
    }

    Project getProject() {
        return project;
    }

    void fireStateChanged() {
        if (!project.isDisposed()) {
            project.getMessageBus().syncPublisher(ToolWindowManagerListener.TOPIC).stateChanged(this);
        }
    }

    @Override
    public void dispose() {
        for (ToolWindow window : windows.values()) {
            ContentManager cm = window.getContentManagerIfCreated();
            if (cm == null) continue;
            for (Content c : cm.getContents()) cm.removeContent(c, true);
        }
    }
}
