/* Stand-in for the IDE's FilenameIndex (see README): walks the project folder on disk for files and
 * folders of one exact name, skipping .git and the build output folders next to a build file. */
package com.intellij.psi.search;

import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Finds files and folders of one exact name by walking each content root on disk at call time,
 * unlike the IDE, which answers from its file index and skips the folders the project marks
 * excluded rather than judging build output by nearby build files.
 */
public final class FilenameIndex {
    private FilenameIndex() {
    }

    public static Collection<VirtualFile> getVirtualFilesByName(String name, GlobalSearchScope scope) {
        List<VirtualFile> found = new ArrayList<>();
        for (VirtualFile root : ProjectRootManager.getInstance(scope.project).getContentRoots()) {
            try {
                Files.walkFileTree(root.toNioPath(), new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                        if (isSkipped(dir)) return FileVisitResult.SKIP_SUBTREE;
                        if (dir.getFileName() != null && dir.getFileName().toString().equals(name)) found.add(new VirtualFile(dir));
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        if (file.getFileName().toString().equals(name)) found.add(new VirtualFile(file));
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException e) {
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException e) {
                // An unreadable root contributes nothing.
            }
        }
        return found;
    }

    /** .git anywhere, and build/target/out folders beside a Gradle or Maven build file. */
    private static boolean isSkipped(Path dir) {
        Path name = dir.getFileName();
        if (name == null) return false;
        String n = name.toString();
        if (n.equals(".git")) return true;
        if (!n.equals("build") && !n.equals("target") && !n.equals("out")) return false;
        Path parent = dir.getParent();
        for (String buildFile : new String[]{"pom.xml", "build.gradle", "build.gradle.kts", "settings.gradle", "settings.gradle.kts"}) {
            if (Files.exists(parent.resolve(buildFile))) return true;
        }
        return false;
    }
}
