/* Stand-in for the IDE's VirtualFile (see README): a file or folder on the local disk, equal by path. */
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class VirtualFile {
    private final Path file;

    /** [file] is made absolute and normalized. */
    public VirtualFile(Path file) {
        this.file = file.toAbsolutePath().normalize();
    }

    /** The absolute path with '/' separators. */
    public String getPath() {
        return file.toString().replace('\\', '/');
    }

    public String getName() {
        Path name = file.getFileName();
        return name == null ? getPath() : name.toString();
    }

    public Path toNioPath() {
        return file;
    }

    public boolean isDirectory() {
        return Files.isDirectory(file);
    }

    public boolean isInLocalFileSystem() {
        return true;
    }

    public InputStream getInputStream() throws IOException {
        return Files.newInputStream(file);
    }

    public Charset getCharset() {
        return StandardCharsets.UTF_8;
    }

    public FileType getFileType() {
        return isDirectory() ? FileType.DIRECTORY : FileType.FILE;
    }

    /** The stand-in reads the disk directly, so there is nothing to refresh. */
    public void refresh(boolean asynchronous, boolean recursive) {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VirtualFile && ((VirtualFile) o).file.equals(file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return getPath();
    }
}
