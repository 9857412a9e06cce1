/* Stand-in for the IDE's ActionUiKind (see README): the kind of UI an action event comes from. */
package com.intellij.openapi.actionSystem;

public interface ActionUiKind {
    /** No UI: the action is run from code. */
    ActionUiKind NONE = new ActionUiKind() {
    };
}
