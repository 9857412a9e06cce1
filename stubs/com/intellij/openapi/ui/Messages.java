/* Stand-in for the IDE's Messages (see README): a text input dialog shown with JOptionPane. */
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;

public final class Messages {
    private Messages() {
    }

    /**
     * Asks for a line of text; returns null when cancelled (and always in headless mode). A
     * validator that rejects the text shows the dialog again with that text.
     */
    public static String showInputDialog(Project project, String message, String title, Icon icon,
                                         String initialValue, InputValidator validator) {
        if (GraphicsEnvironment.isHeadless()) return null;
        String value = initialValue;
        while (true) {
            Object answer = JOptionPane.showInputDialog(
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                    message, title, JOptionPane.QUESTION_MESSAGE, icon, null, value);
            if (answer == null) return null;
            value = answer.toString();
            if (validator == null || validator.checkInput(value) && validator.canClose(value)) return value;
        }
    }
}
