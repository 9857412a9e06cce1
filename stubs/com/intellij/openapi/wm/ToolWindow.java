/* Stand-in for the IDE's ToolWindow (see README): a registered tool window whose factory fills its
 * content manager the first time content is needed. */
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;

public class ToolWindow {
    private final ToolWindowManager manager;
    private final String id;
    private final ToolWindowFactory factory;
    private final JPanel component = new JPanel(new BorderLayout());
    private ContentManager contentManager;
    private boolean contentCreated;
    private boolean visible;

    ToolWindow(ToolWindowManager manager, String id, ToolWindowFactory factory) {
        this.manager = manager;
        this.id = id;
        this.factory = factory;
    }

    public String getId() {
        return id;
    }

    public Project getProject() {
        return manager.getProject();
    }

    /** The content manager, created on first call (without running the factory). */
    public ContentManager getContentManager() {
        if (contentManager == null) {
            contentManager = new ContentManager();
            component.add(contentManager.getComponent(), BorderLayout.CENTER);
            component.revalidate();
            manager.fireStateChanged();
        }
        return contentManager;
    }

    /** The content manager, or null while it has not been created. */
    public ContentManager getContentManagerIfCreated() {
        return contentManager;
    }

    /** Creates the content manager and, the first time, lets the factory fill it. */
    public void ensureContentCreated() {
        getContentManager();
        if (contentCreated) return;
        contentCreated = true;
        if (factory != null) factory.createToolWindowContent(getProject(), this);
    }

    /**
     * Creates the content, shows the window, then later on the Swing thread focuses the selected
     * content's preferred focusable component (when [autoFocusContents]) and runs [runnable].
     */
    public void activate(Runnable runnable, boolean autoFocusContents, boolean forced) {
        ensureContentCreated();
        visible = true;
        manager.fireStateChanged();
        SwingUtilities.invokeLater(() -> {
            if (getProject().isDisposed()) return;
            Content selected = contentManager.getSelectedContent();
            if (autoFocusContents && selected != null) {
                JComponent focus = selected.getPreferredFocusableComponent();
                (focus != null ? focus : selected.getComponent()).requestFocusInWindow();
            }
            if (runnable != null) runnable.run();
        });
    }

    public boolean isVisible() {
        return visible;
    }

    /** The panel that shows the content manager's tabs once the content manager exists. */
    public JComponent getComponent() {
        return component;
    }
}
