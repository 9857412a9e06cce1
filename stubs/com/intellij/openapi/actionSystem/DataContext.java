/* Stand-in for the IDE's DataContext (see README): the data an action event reads by key. */
package com.intellij.openapi.actionSystem;

public interface DataContext {
    /** A context that holds no data. */
    DataContext EMPTY_CONTEXT = new DataContext() {
        @Override
        public <T> T getData(DataKey<T> key) {
            return null;
        }
    };

    /** The value stored under [key], or null. */
    <T> T getData(DataKey<T> key);
}
