/* Stand-in for the IDE's ShortcutSet (see README): the keyboard shortcuts of an action. */
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

public class ShortcutSet {
    private final KeyStroke[] keyStrokes;

    public ShortcutSet(KeyStroke... keyStrokes) {
        this.keyStrokes = keyStrokes.clone();
    }

    public KeyStroke[] getKeyStrokes() {
        return keyStrokes.clone();
    }
}
