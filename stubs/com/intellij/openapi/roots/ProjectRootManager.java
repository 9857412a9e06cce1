/* Stand-in for the IDE's ProjectRootManager (see README): the project's one content root is its folder. */
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

public final class ProjectRootManager {
    private final Project project;

    public ProjectRootManager(Project project) {
        this.project = project;
    }

    public static ProjectRootManager getInstance(Project project) {
        return project.getService(ProjectRootManager.class);
    }

    /** The project base folder, when it exists on disk. */
    public VirtualFile[] getContentRoots() {
        String base = project.getBasePath();
        VirtualFile root = base == null ? null : LocalFileSystem.getInstance().findFileByPath(base);
        return root == null || !root.isDirectory() ? new VirtualFile[0] : new VirtualFile[]{root};
    }
}
