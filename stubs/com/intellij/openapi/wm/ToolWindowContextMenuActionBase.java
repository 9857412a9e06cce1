/* Stand-in for the IDE's ToolWindowContextMenuActionBase (see README): an action on a tool-window
 * tab's context menu; it reads the tool window and the clicked content from the event's data. */
package com.intellij.openapi.wm;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.ui.content.Content;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ToolWindowContextMenuActionBase extends AnAction {
    public static final DataKey<ToolWindow> TOOL_WINDOW = DataKey.create("TOOL_WINDOW");
    public static final DataKey<Content> CONTENT = DataKey.create("CONTENT");

    protected ToolWindowContextMenuActionBase() {
    }

    public abstract void update(@NotNull AnActionEvent e, @NotNull ToolWindow toolWindow, @Nullable Content content);

    public abstract void actionPerformed(@NotNull AnActionEvent e, @NotNull ToolWindow toolWindow, @Nullable Content content);

    /** Hidden without a tool window in the data; otherwise the 3-argument update decides. */
    @Override
    public final void update(AnActionEvent e) {
        ToolWindow toolWindow = e.getData(TOOL_WINDOW);
        if (toolWindow == null) e.getPresentation().setEnabledAndVisible(false);
        else update(e, toolWindow, e.getData(CONTENT));
    }

    @Override
    public final void actionPerformed(AnActionEvent e) {
        ToolWindow toolWindow = e.getData(TOOL_WINDOW);
        if (toolWindow != null) actionPerformed(e, toolWindow, e.getData(CONTENT));
    }
}
