/* Stand-in for the IDE's LocalFileSystem (see README): finds files and folders that exist on disk. */
package com.intellij.openapi.vfs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class LocalFileSystem {
    private static final LocalFileSystem instance = new LocalFileSystem();

    private LocalFileSystem() {
    }

    public static LocalFileSystem getInstance() {
        return instance;
    }

    /** The file at [path], or null when nothing exists there. */
    public VirtualFile findFileByPath(String path) {
        try {
            return findFileByNioFile(Paths.get(path));
        } catch (InvalidPathException e) {
            return null;
        }
    }

    public VirtualFile findFileByNioFile(Path path) {
        return Files.exists(path) ? new VirtualFile(path) : null;
    }

    public VirtualFile refreshAndFindFileByIoFile(File file) {
        return findFileByNioFile(file.toPath());
    }
}
