/* Stand-in for the IDE's ContentManager (see README): the contents (tabs) of a tool window, shown
 * in a JTabbedPane whose selection follows setSelectedContent and the user's clicks. */
package com.intellij.ui.content;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.Disposer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentManager {
    private final List<Content> contents = new ArrayList<>();
    private final List<ContentManagerListener> listeners = new CopyOnWriteArrayList<>();
    private final JTabbedPane tabs = new JTabbedPane();
    private Content selected;
    private boolean adjusting;

    public ContentManager() {
        tabs.addChangeListener(e -> {
            if (!adjusting) syncSelection();
        });
    }

    /** Adds [content] as the last tab; the first content becomes the selected one. */
    public void addContent(Content content) {
        if (content.manager == this) return;
        if (content.manager != null) content.manager.removeContent(content, false);
        content.manager = this;
        contents.add(content);
        adjusting = true;
        try {
            tabs.addTab("", content.getComponent());
            updateTab(content);
        } finally {
            adjusting = false;
        }
        ContentManagerEvent event = new ContentManagerEvent(this, content, contents.size() - 1,
                ContentManagerEvent.ContentOperation.add);
        for (ContentManagerListener l : listeners) l.contentAdded(event);
        syncSelection();
    }

    /** Takes [content] out (disposing it when [dispose]); false when this manager does not hold it. */
    public boolean removeContent(Content content, boolean dispose) {
        int index = contents.indexOf(content);
        if (index < 0) return false;
        contents.remove(index);
        content.manager = null;
        adjusting = true;
        try {
            tabs.removeTabAt(index);
        } finally {
            adjusting = false;
        }
        ContentManagerEvent event = new ContentManagerEvent(this, content, index,
                ContentManagerEvent.ContentOperation.remove);
        for (ContentManagerListener l : listeners) l.contentRemoved(event);
        syncSelection();
        if (dispose) Disposer.dispose(content);
        return true;
    }

    public Content getSelectedContent() {
        return selected;
    }

    public void setSelectedContent(Content content) {
        int index = contents.indexOf(content);
        if (index >= 0) tabs.setSelectedIndex(index);
    }

    /** Selects [content] and, when [requestFocus], focuses its preferred focusable component. */
    public void setSelectedContent(Content content, boolean requestFocus) {
        setSelectedContent(content);
        if (requestFocus && contents.contains(content)) {
            JComponent focus = content.getPreferredFocusableComponent();
            (focus != null ? focus : content.getComponent()).requestFocusInWindow();
        }
    }

    public int getContentCount() {
        return contents.size();
    }

    public Content[] getContents() {
        return contents.toArray(new Content[0]);
    }

    /** The tab index of [content], or -1 when this manager does not hold it. */
    public int getIndexOfContent(Content content) {
        return contents.indexOf(content);
    }

    public void addContentManagerListener(ContentManagerListener listener) {
        listeners.add(listener);
    }

    /** The tabbed pane showing the contents. */
    public JComponent getComponent() {
        return tabs;
    }

    /** Shows the content's current name, with a close button when it is closeable. */
    void updateTab(Content content) {
        int index = contents.indexOf(content);
        if (index < 0) return;
        String title = content.getDisplayName() == null ? "" : content.getDisplayName();
        tabs.setTitleAt(index, title);
        if (!content.isCloseable()) {
            tabs.setTabComponentAt(index, null);
            return;
        }
        JPanel tab = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        tab.setOpaque(false);
        tab.add(new JLabel(title));
        JButton close = new JButton(AllIcons.Actions.Close);
        close.setBorder(BorderFactory.createEmptyBorder());
        close.setContentAreaFilled(false);
        close.setFocusable(false);
        close.setToolTipText("Close tab");
        close.addActionListener(e -> removeContent(content, true));
        tab.add(close);
        tabs.setTabComponentAt(index, tab);
    }

    /** Fires selectionChanged (remove for the old, add for the new) when the selected tab changed. */
    private void syncSelection() {
        int index = tabs.getSelectedIndex();
        Content now = index >= 0 && index < contents.size() ? contents.get(index) : null;
        if (now == selected) return;
        Content old = selected;
        selected = now;
        if (old != null) {
            ContentManagerEvent event = new ContentManagerEvent(this, old, contents.indexOf(old),
                    ContentManagerEvent.ContentOperation.remove);
            for (ContentManagerListener l : listeners) l.selectionChanged(event);
        }
        if (now != null) {
            ContentManagerEvent event = new ContentManagerEvent(this, now, index,
                    ContentManagerEvent.ContentOperation.add);
            for (ContentManagerListener l : listeners) l.selectionChanged(event);
        }
    }
}
