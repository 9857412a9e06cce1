/* Stand-in for the IDE's FileType (see README): a file's kind, with the icon shown next to its name. */
package com.intellij.openapi.vfs;

import javax.swing.Icon;
import javax.swing.UIManager;

public final class FileType {
    static final FileType FILE = new FileType("FileView.fileIcon");
    static final FileType DIRECTORY = new FileType("FileView.directoryIcon");

    private final String iconKey;

    private FileType(String iconKey) {
        this.iconKey = iconKey;
    }

    /** The look and feel's file or folder icon, or null when it has none. */
    public Icon getIcon() {
        return UIManager.getIcon(iconKey);
    }
}
