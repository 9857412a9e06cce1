/* Stand-in for the IDE's AnActionEvent (see README): the project, presentation and data an action sees. */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.util.Map;

public class AnActionEvent {
    private final Project project;
    private final Presentation presentation;
    private final Map<DataKey<?>, Object> data;
    private final boolean fromContextMenu;

    public AnActionEvent(Project project, Presentation presentation, Map<DataKey<?>, Object> data, boolean fromContextMenu) {
        this.project = project;
        this.presentation = presentation;
        this.data = data;
        this.fromContextMenu = fromContextMenu;
    }

    public Project getProject() {
        return project;
    }

    public Presentation getPresentation() {
        return presentation;
    }

    public boolean isFromContextMenu() {
        return fromContextMenu;
    }

    /** The value stored under [key], or null. */
    @SuppressWarnings("unchecked")
    public <T> T getData(DataKey<T> key) {
        return data == null ? null : (T) data.get(key);
    }
}
