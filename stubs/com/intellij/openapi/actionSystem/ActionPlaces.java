/* Stand-in for the IDE's ActionPlaces (see README): the names of the places an action runs from. */
package com.intellij.openapi.actionSystem;

public final class ActionPlaces {
    public static final String UNKNOWN = "unknown";

    private ActionPlaces() {
    }
}
