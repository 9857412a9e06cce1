/* Stand-in for the IDE's JBUI (see README): sizes at scale 1, insets, borders and the link colour. */
package com.intellij.util.ui;

import com.intellij.ui.JBColor;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import java.awt.Color;
import java.awt.Insets;

public final class JBUI {
    private JBUI() {
    }

    /** Pixels at the screen scale; this stand-in always uses scale 1. */
    public static int scale(int i) {
        return i;
    }

    public static Insets insets(int topBottom, int leftRight) {
        return new Insets(topBottom, leftRight, topBottom, leftRight);
    }

    public static Insets emptyInsets() {
        return new Insets(0, 0, 0, 0);
    }

    public static final class Borders {
        private Borders() {
        }

        public static Border empty(int top, int left, int bottom, int right) {
            return BorderFactory.createEmptyBorder(top, left, bottom, right);
        }

        public static Border empty(int topBottom, int leftRight) {
            return empty(topBottom, leftRight, topBottom, leftRight);
        }

        public static Border emptyBottom(int bottom) {
            return empty(0, 0, bottom, 0);
        }

        public static Border emptyLeft(int left) {
            return empty(0, left, 0, 0);
        }

        /** A line of [color] with the given thickness on each side. */
        public static Border customLine(Color color, int top, int left, int bottom, int right) {
            return BorderFactory.createMatteBorder(top, left, bottom, right, color);
        }
    }

    public static final class CurrentTheme {
        private CurrentTheme() {
        }

        public static final class Link {
            private Link() {
            }

            public static final class Foreground {
                private Foreground() {
                }

                public static final Color ENABLED =
                        JBColor.namedColor("Component.linkColor", new JBColor(0x2470B3, 0x589DF6));
            }
        }
    }
}
