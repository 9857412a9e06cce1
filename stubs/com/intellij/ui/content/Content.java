/* Stand-in for the IDE's Content (see README): one tab of a tool window. Disposing it takes it out
 * of its manager. */
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public class Content implements Disposable {
    private final JComponent component;
    private String displayName;
    private boolean closeable = true;
    private JComponent preferredFocusableComponent;
    ContentManager manager;

    public Content(JComponent component, String displayName) {
        this.component = component;
        this.displayName = displayName;
    }

    public JComponent getComponent() {
        return component;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
        if (manager != null) manager.updateTab(this);
    }

    public boolean isCloseable() {
        return closeable;
    }

    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
        if (manager != null) manager.updateTab(this);
    }

    public JComponent getPreferredFocusableComponent() {
        return preferredFocusableComponent;
    }

    public void setPreferredFocusableComponent(JComponent component) {
        preferredFocusableComponent = component;
    }

    /** The manager holding this content, or null when it is in none. */
    public ContentManager getManager() {
        return manager;
    }

    @Override
    public void dispose() {
        if (manager != null) manager.removeContent(this, false);
    }

    @Override
    public String toString() {
        return "Content(" + displayName + ")";
    }
}
