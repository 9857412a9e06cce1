/* Stand-in for the IDE's AnActionEvent (see README): the project, presentation and data an action sees. */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;
import java.util.Map;

public class AnActionEvent {
    private final Project project;
    private final Presentation presentation;
    private final DataContext data;
    private final boolean fromContextMenu;

    public AnActionEvent(Project project, Presentation presentation, Map<DataKey<?>, Object> data, boolean fromContextMenu) {
        this(project, presentation, new DataContext() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T getData(DataKey<T> key) {
                return data == null ? null : (T) data.get(key);
            }
        }, fromContextMenu);
    }

    private AnActionEvent(Project project, Presentation presentation, DataContext data, boolean fromContextMenu) {
        this.project = project;
        this.presentation = presentation;
        this.data = data;
        this.fromContextMenu = fromContextMenu;
    }

    /** An event outside any project, reading [dataContext]; [place], [uiKind] and [inputEvent] say where it came from. */
    public static AnActionEvent createEvent(DataContext dataContext, Presentation presentation, String place,
                                            ActionUiKind uiKind, InputEvent inputEvent) {
        return new AnActionEvent(null, presentation, dataContext, false);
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
    public <T> T getData(DataKey<T> key) {
        return data.getData(key);
    }
}
