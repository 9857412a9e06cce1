/* Stand-in for the IDE's JBList (see README): a JList that shows its empty text in grey while it
 * has no items. */
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;

import javax.swing.JList;
import javax.swing.ListModel;
import java.awt.Graphics;

public class JBList<T> extends JList<T> {
    private final StatusText emptyText = new StatusText(this);

    public JBList(ListModel<T> model) {
        super(model);
    }

    public StatusText getEmptyText() {
        return emptyText;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getModel().getSize() == 0) {
            int w = g.getFontMetrics(getFont()).stringWidth(emptyText.getText());
            emptyText.paint(this, g, Math.max(4, (getVisibleRect().width - w) / 2), getVisibleRect().y + 8);
        }
    }
}
