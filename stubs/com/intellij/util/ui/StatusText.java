/* Stand-in for the IDE's StatusText (see README): the grey hint a JBTextField or JBList paints
 * while it is empty. */
package com.intellij.util.ui;

import com.intellij.ui.JBColor;

import javax.swing.JComponent;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class StatusText {
    private static final Color GREY = new JBColor(0x8C8C8C, 0x808080);
    private final JComponent owner;
    private String text = "";

    public StatusText(JComponent owner) {
        this.owner = owner;
    }

    public String getText() {
        return text;
    }

    public StatusText setText(String text) {
        this.text = text == null ? "" : text;
        owner.repaint();
        return this;
    }

    /** Paints the text in grey with its top-left corner at (x, y) of [c]. */
    public void paint(JComponent c, Graphics g, int x, int y) {
        if (text.isEmpty()) return;
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(c.getFont());
        g.setColor(JBColor.namedColor("Label.disabledForeground", GREY));
        g.drawString(text, x, y + g.getFontMetrics().getAscent());
    }
}
