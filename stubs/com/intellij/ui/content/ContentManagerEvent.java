/* Stand-in for the IDE's ContentManagerEvent (see README): a content added, removed, selected or
 * deselected. */
package com.intellij.ui.content;

import java.util.EventObject;

/**
 * Records a content being added, removed, selected or deselected, with its tab index, but lacks
 * the IDE event's consume() for vetoing a removal.
 */
public class ContentManagerEvent extends EventObject {
    public enum ContentOperation { add, remove }

    private final Content content;
    private final int index;
    private final ContentOperation operation;

    public ContentManagerEvent(Object source, Content content, int index, ContentOperation operation) {
        super(source);
        this.content = content;
        this.index = index;
        this.operation = operation;
    }

    public Content getContent() {
        return content;
    }

    public int getIndex() {
        return index;
    }

    public ContentOperation getOperation() {
        return operation;
    }
}
