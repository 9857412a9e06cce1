/* Stand-in for the IDE's ToolWindowManagerListener (see README): told on the project's message bus
 * of every tool-window state change (registration, content manager creation, activation). */
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.util.messages.Topic;

public interface ToolWindowManagerListener {
    Topic<ToolWindowManagerListener> TOPIC = Topic.create("tool window state", ToolWindowManagerListener.class);

    default void stateChanged(ToolWindowManager toolWindowManager) {
    }
}
