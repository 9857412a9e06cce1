/* Stand-in for the IDE's ColorIcon (see README): a square of one colour, optionally outlined. */
package com.intellij.util.ui;

import javax.swing.Icon;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

public class ColorIcon implements Icon {
    private final int size;
    private final Color color;
    private final boolean border;

    public ColorIcon(int size, Color color, boolean border) {
        this.size = size;
        this.color = color;
        this.border = border;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setColor(color);
        g.fillRect(x, y, size, size);
        if (border) {
            g.setColor(color.darker());
            g.drawRect(x, y, size - 1, size - 1);
        }
    }

    @Override
    public int getIconWidth() {
        // The size is used as raw pixels here, unscaled, while the IDE's ColorIcon scales it with
        // the UI scale.
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }
}
