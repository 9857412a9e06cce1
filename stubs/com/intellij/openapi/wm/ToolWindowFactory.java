/* Stand-in for the IDE's ToolWindowFactory (see README): fills a tool window the first time its
 * content is needed. */
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface ToolWindowFactory {
    void createToolWindowContent(Project project, ToolWindow toolWindow);
}
