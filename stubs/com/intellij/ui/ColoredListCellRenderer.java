/* Stand-in for the IDE's ColoredListCellRenderer (see README): a list cell renderer that paints the
 * text fragments appended to it, each with its own attributes and an optional tag. */
package com.intellij.ui;

import com.intellij.util.ui.UIUtil;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

/**
 * Clears the fragment list on each getListCellRendererComponent call, lets customizeCellRenderer
 * append the cell's fragments, then measures and paints them left to right from ipad.left;
 * getFragmentTagAt walks the same widths to map an x position to a fragment's tag.
 */
public abstract class ColoredListCellRenderer<T> extends JComponent implements ListCellRenderer<T> {
    /** Padding around the fragments. */
    public Insets ipad = new Insets(1, 2, 1, 2);

    private final List<Object[]> fragments = new ArrayList<>(); // {text, attributes, tag}
    private boolean selected;

    protected ColoredListCellRenderer() {
        setOpaque(true);
    }

    protected abstract void customizeCellRenderer(JList<? extends T> list, T value, int index,
                                                  boolean selected, boolean hasFocus);

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index,
                                                  boolean selected, boolean hasFocus) {
        fragments.clear();
        this.selected = selected;
        setFont(list.getFont());
        setBackground(selected ? list.getSelectionBackground() : list.getBackground());
        setForeground(selected ? list.getSelectionForeground() : list.getForeground());
        customizeCellRenderer(list, value, index, selected, hasFocus);
        return this;
    }

    public void append(String text) {
        append(text, SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }

    public void append(String text, SimpleTextAttributes attributes) {
        append(text, attributes, null);
    }

    public void append(String text, SimpleTextAttributes attributes, Object tag) {
        fragments.add(new Object[]{text, attributes, tag});
        repaint();
    }

    /** The tag of the fragment covering [x] (relative to the cell; fragments start at ipad.left), or null. */
    public Object getFragmentTagAt(int x) {
        int left = ipad.left;
        for (Object[] f : fragments) {
            int right = left + width(f);
            if (x >= left && x < right) return f[2];
            left = right;
        }
        return null;
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) return super.getPreferredSize();
        int w = ipad.left + ipad.right;
        for (Object[] f : fragments) w += width(f);
        return new Dimension(w, ipad.top + getFontMetrics(baseFont()).getHeight() + ipad.bottom);
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        FontMetrics base = getFontMetrics(baseFont());
        int inner = getHeight() - ipad.top - ipad.bottom;
        int baseline = ipad.top + (inner - base.getHeight()) / 2 + base.getAscent();
        int x = ipad.left;
        for (Object[] f : fragments) {
            String text = (String) f[0];
            SimpleTextAttributes a = (SimpleTextAttributes) f[1];
            Font font = fontOf(a);
            int w = getFontMetrics(font).stringWidth(text);
            if (a.getBgColor() != null) {
                g.setColor(a.getBgColor());
                g.fillRect(x, 0, w, getHeight());
            }
            Color fg = selected || a.getFgColor() == null ? getForeground() : a.getFgColor();
            g.setColor(fg);
            g.setFont(font);
            g.drawString(text, x, baseline);
            if ((a.getStyle() & SimpleTextAttributes.STYLE_UNDERLINE) != 0) {
                g.drawLine(x, baseline + 1, x + w - 1, baseline + 1);
            }
            x += w;
        }
    }

    private int width(Object[] f) {
        return getFontMetrics(fontOf((SimpleTextAttributes) f[1])).stringWidth((String) f[0]);
    }

    private Font baseFont() {
        Font f = getFont();
        return f != null ? f : UIUtil.getLabelFont();
    }

    private Font fontOf(SimpleTextAttributes a) {
        // Only the bold and italic bits choose a font here, and only underline is drawn; the IDE's
        // SimpleColoredComponent also draws other styles, such as strikeout and waved underline,
        // which this stub ignores.
        int style = ((a.getStyle() & SimpleTextAttributes.STYLE_BOLD) != 0 ? Font.BOLD : 0)
                | ((a.getStyle() & SimpleTextAttributes.STYLE_ITALIC) != 0 ? Font.ITALIC : 0);
        Font base = baseFont();
        return style == base.getStyle() ? base : base.deriveFont(style);
    }
}
