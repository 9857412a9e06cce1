/* Stand-in for the IDE's PersistentStateComponent (see README): a service whose state bean is saved
 * with getState and restored through loadState. */
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
    T getState();

    void loadState(T state);
}
