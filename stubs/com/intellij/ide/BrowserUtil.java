/* Stand-in for the IDE's BrowserUtil (see README): opens a web address in the desktop's browser. */
package com.intellij.ide;

import java.awt.Desktop;
import java.net.URI;

public final class BrowserUtil {
    private BrowserUtil() {
    }

    public static void browse(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                System.err.println("No browser available to open " + url);
            }
        } catch (Exception e) {
            System.err.println("Cannot open " + url + ": " + e);
        }
    }
}
