/* Stand-in for the IDE's SystemInfo (see README): facts about the running operating system. */
package com.intellij.openapi.util;

import java.util.Locale;

public final class SystemInfo {
    public static final boolean isWindows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");

    private SystemInfo() {
    }
}
