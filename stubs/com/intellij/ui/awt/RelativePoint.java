/* Stand-in for the IDE's RelativePoint (see README): a point relative to a component, here the
 * place of a mouse event. */
package com.intellij.ui.awt;

import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class RelativePoint {
    private final Component component;
    private final Point point;

    public RelativePoint(MouseEvent event) {
        component = event.getComponent();
        point = event.getPoint();
    }

    public Component getComponent() {
        return component;
    }

    public Point getScreenPoint() {
        Point p = new Point(point);
        SwingUtilities.convertPointToScreen(p, component);
        return p;
    }
}
