/* Stand-in for the IDE's UIUtil (see README): look-and-feel values from UIManager, with fallbacks. */
package com.intellij.util.ui;

import javax.swing.UIManager;
import java.awt.Color;
import java.awt.Font;

public final class UIUtil {
    private UIUtil() {
    }

    public static Color getLabelForeground() {
        Color c = UIManager.getColor("Label.foreground");
        return c != null ? c : Color.BLACK;
    }

    public static Color getPanelBackground() {
        Color c = UIManager.getColor("Panel.background");
        return c != null ? c : new Color(0xEEEEEE);
    }

    public static Font getLabelFont() {
        Font f = UIManager.getFont("Label.font");
        return f != null ? f : new Font(Font.DIALOG, Font.PLAIN, 13);
    }
}
