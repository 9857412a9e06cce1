/* Stand-in for the IDE's Condition (see README): a yes/no test on a value, used as an expiry check. */
package com.intellij.openapi.util;

public interface Condition<T> {
    boolean value(T t);
}
