/* Stand-in for the IDE's AllIcons (see README): the few 16x16 icons the plug-in shows, painted
 * with simple shapes. */
package com.intellij.icons;

import javax.swing.Icon;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public final class AllIcons {
    private AllIcons() {
    }

    public static final class General {
        private General() {
        }

        /**
         * The IDE's AllIcons loads these icons from image resources. This stub instead draws each
         * one with a few strokes in one or two colours at a fixed 16x16 size, and Readonly falls
         * to the padlock branch of the switch.
         */
        public static final Icon Add = new Painted('+');
        public static final Icon Warning = new Painted('!');
        public static final Icon Information = new Painted('i');
    }

    public static final class Ide {
        private Ide() {
        }

        public static final Icon Readonly = new Painted('r');
    }

    public static final class Actions {
        private Actions() {
        }

        public static final Icon Close = new Painted('x');
    }

    /** A 16x16 icon drawn from lines and shapes, chosen by [kind]. */
    private static final class Painted implements Icon {
        private final char kind;

        Painted(char kind) {
            this.kind = kind;
        }

        @Override
        public void paintIcon(Component c, Graphics g0, int x, int y) {
            Graphics2D g = (Graphics2D) g0.create();
            g.translate(x, y);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setStroke(new BasicStroke(2f));
            switch (kind) {
                case '+':
                    g.setColor(new Color(0x59A869));
                    g.drawLine(8, 3, 8, 13);
                    g.drawLine(3, 8, 13, 8);
                    break;
                case 'x':
                    g.setColor(new Color(0x7F7F7F));
                    g.drawLine(4, 4, 12, 12);
                    g.drawLine(12, 4, 4, 12);
                    break;
                case '!':
                    g.setColor(new Color(0xE5A50A));
                    g.fillPolygon(new int[]{8, 15, 1}, new int[]{1, 14, 14}, 3);
                    g.setColor(Color.WHITE);
                    g.drawLine(8, 6, 8, 9);
                    g.fillRect(7, 11, 2, 2);
                    break;
                case 'i':
                    g.setColor(new Color(0x3574F0));
                    g.fillOval(1, 1, 14, 14);
                    g.setColor(Color.WHITE);
                    g.fillRect(7, 4, 2, 2);
                    g.drawLine(8, 7, 8, 12);
                    break;
                default: // a padlock
                    g.setColor(new Color(0x8C8C8C));
                    g.drawArc(5, 2, 6, 8, 0, 180);
                    g.fillRect(3, 7, 10, 8);
                    break;
            }
            g.dispose();
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }
}
