/* Stand-in for the IDE's ContentManagerListener (see README): told of contents added, removed and
 * of selection changes (operation add for the newly selected content, remove for the deselected). */
package com.intellij.ui.content;

public interface ContentManagerListener {
    default void contentAdded(ContentManagerEvent event) {
    }

    default void contentRemoved(ContentManagerEvent event) {
    }

    default void selectionChanged(ContentManagerEvent event) {
    }
}
