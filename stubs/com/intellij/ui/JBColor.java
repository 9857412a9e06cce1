/* Stand-in for the IDE's JBColor (see README): a java.awt.Color with a light and a dark value,
 * picked on every use by whether the look-and-feel's panel background is dark. */
package com.intellij.ui;

import javax.swing.UIManager;
import java.awt.Color;

public class JBColor extends Color {
    private final Color light;
    private final Color dark;

    public JBColor(Color light, Color dark) {
        super(light.getRGB(), true);
        this.light = light;
        this.dark = dark;
    }

    public JBColor(int rgbLight, int rgbDark) {
        this(new Color(rgbLight), new Color(rgbDark));
    }

    /** True when UIManager's Panel.background is dark. */
    static boolean isDark() {
        Color bg = UIManager.getColor("Panel.background");
        return bg != null && (bg.getRed() * 299 + bg.getGreen() * 587 + bg.getBlue() * 114) / 1000 < 128;
    }

    @Override
    public int getRGB() {
        return (isDark() ? dark : light).getRGB();
    }

    public static Color border() {
        return namedColor("Component.borderColor", new JBColor(0xC9C9C9, 0x515151));
    }

    /** The look-and-feel's colour of that name, or [fallback] when it has none. */
    public static Color namedColor(String name, Color fallback) {
        Color c = UIManager.getColor(name);
        return c != null ? c : fallback;
    }
}
