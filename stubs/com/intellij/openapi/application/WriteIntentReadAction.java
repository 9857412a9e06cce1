/* Stand-in for the IDE's WriteIntentReadAction (see README): runs the block synchronously. */
package com.intellij.openapi.application;

public final class WriteIntentReadAction {
    private WriteIntentReadAction() {
    }

    public static void run(Runnable action) {
        action.run();
    }
}
