/* Stand-in for the IDE's ReadAction (see README): starts a non-blocking read computation. */
package com.intellij.openapi.application;

import java.util.concurrent.Callable;

public final class ReadAction {
    private ReadAction() {
    }

    public static <T> NonBlockingReadAction<T> nonBlocking(Callable<T> computation) {
        return new NonBlockingReadAction<>(computation);
    }
}
