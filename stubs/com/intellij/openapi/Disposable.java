/* Stand-in for the IDE's Disposable (see README): something that releases its resources once,
 * when Disposer disposes it or its parent. */
package com.intellij.openapi;

public interface Disposable {
    void dispose();
}
