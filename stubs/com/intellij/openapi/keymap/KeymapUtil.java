/* Stand-in for the IDE's KeymapUtil (see README): the text of an action's first keyboard shortcut. */
package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.KeyStroke;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

public final class KeymapUtil {
    private KeymapUtil() {
    }

    /** E.g. "Ctrl+Shift+G" for the action registered under [actionId]; "" when it has no keyboard shortcut. */
    public static String getFirstKeyboardShortcutText(String actionId) {
        AnAction action = ActionManager.getInstance().getAction(actionId);
        if (action == null) return "";
        KeyStroke[] keyStrokes = action.getShortcutSet().getKeyStrokes();
        if (keyStrokes.length == 0) return "";
        KeyStroke keyStroke = keyStrokes[0];
        String key = keyStroke.getKeyCode() != KeyEvent.VK_UNDEFINED
                ? KeyEvent.getKeyText(keyStroke.getKeyCode())
                : String.valueOf(keyStroke.getKeyChar());
        String modifiers = InputEvent.getModifiersExText(keyStroke.getModifiers());
        return modifiers.isEmpty() ? key : modifiers + "+" + key;
    }
}
