/* Stand-in for the IDE's JBTextField (see README): a JTextField that shows its empty text in grey
 * while it holds no text. */
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;

import javax.swing.JTextField;
import java.awt.Graphics;
import java.awt.Insets;

public class JBTextField extends JTextField {
    private final StatusText emptyText = new StatusText(this);

    public JBTextField() {
    }

    public JBTextField(String text) {
        super(text);
    }

    public StatusText getEmptyText() {
        return emptyText;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getText().isEmpty()) {
            Insets in = getInsets();
            int y = in.top + (getHeight() - in.top - in.bottom - g.getFontMetrics(getFont()).getHeight()) / 2;
            emptyText.paint(this, g, in.left, y);
        }
    }
}
