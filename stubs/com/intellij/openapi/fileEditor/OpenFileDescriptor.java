/* Stand-in for the IDE's OpenFileDescriptor (see README): opens a file at a 0-based line and column,
 * here in the launcher's read-only editor area (com.intellij.idea.EditorArea). */
package com.intellij.openapi.fileEditor;

import com.intellij.idea.EditorArea;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class OpenFileDescriptor {
    private final Project project;
    private final VirtualFile file;
    private final int line;
    private final int column;

    public OpenFileDescriptor(Project project, VirtualFile file, int line, int column) {
        this.project = project;
        this.file = file;
        this.line = line;
        this.column = column;
    }

    public void navigate(boolean requestFocus) {
        EditorArea.getInstance(project).open(file, line, column, requestFocus);
    }
}
