/* Stand-in for the IDE's DumbService (see README): the stand-in has no index to build, so a project is
 * never in dumb mode. */
package com.intellij.openapi.project;

public final class DumbService {
    private DumbService() {
    }

    public static boolean isDumb(Project project) {
        return false;
    }
}
