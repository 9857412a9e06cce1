/* Stand-in for the IDE's CustomShortcutSet (see README): a shortcut set built from keystrokes. */
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

public class CustomShortcutSet extends ShortcutSet {
    public CustomShortcutSet(KeyStroke... keyStrokes) {
        super(keyStrokes);
    }
}
