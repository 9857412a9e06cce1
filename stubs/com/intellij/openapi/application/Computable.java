/* Stand-in for the IDE's Computable (see README): a block that computes a value. */
package com.intellij.openapi.application;

public interface Computable<T> {
    T compute();
}
