/* Stand-in for the IDE's ApplicationManager (see README): hands out the one Application, created on
 * first call. */
package com.intellij.openapi.application;

public final class ApplicationManager {
    private static Application application;

    private ApplicationManager() {
    }

    public static synchronized Application getApplication() {
        if (application == null) application = new Application();
        return application;
    }
}
