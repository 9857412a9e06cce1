/* Stand-in for the IDE's StoragePathMacros (see README): the per-project workspace storage name. */
package com.intellij.openapi.components;

public final class StoragePathMacros {
    public static final String WORKSPACE_FILE = "$WORKSPACE_FILE$";

    private StoragePathMacros() {
    }
}
