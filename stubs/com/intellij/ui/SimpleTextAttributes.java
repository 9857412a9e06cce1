/* Stand-in for the IDE's SimpleTextAttributes (see README): style bits and colours of a text
 * fragment painted by ColoredListCellRenderer. */
package com.intellij.ui;

import java.awt.Color;

public class SimpleTextAttributes {
    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_BOLD = 1;
    public static final int STYLE_ITALIC = 2;
    public static final int STYLE_UNDERLINE = 4;

    /** Plain text in the renderer's own foreground. */
    public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, null);
    public static final SimpleTextAttributes GRAYED_ATTRIBUTES =
            new SimpleTextAttributes(STYLE_PLAIN, new JBColor(0x808080, 0x8C8C8C));

    private final Color bgColor;
    private final Color fgColor;
    private final int style;

    public SimpleTextAttributes(int style, Color fgColor) {
        this(null, fgColor, null, style);
    }

    /** The wave (squiggle) colour is accepted but not painted by this stand-in. */
    public SimpleTextAttributes(Color bgColor, Color fgColor, Color waveColor, int style) {
        this.bgColor = bgColor;
        this.fgColor = fgColor;
        this.style = style;
    }

    public Color getBgColor() {
        return bgColor;
    }

    public Color getFgColor() {
        return fgColor;
    }

    public int getStyle() {
        return style;
    }
}
