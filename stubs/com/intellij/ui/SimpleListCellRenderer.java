/* Stand-in for the IDE's SimpleListCellRenderer (see README): a JLabel list cell renderer whose
 * subclass sets the text and icon in customize(). */
package com.intellij.ui;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import java.awt.Component;

public abstract class SimpleListCellRenderer<T> extends JLabel implements ListCellRenderer<T> {
    protected SimpleListCellRenderer() {
        setOpaque(true);
        setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
    }

    public abstract void customize(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus);

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index,
                                                  boolean selected, boolean hasFocus) {
        setText("");
        setIcon(null);
        setToolTipText(null);
        setFont(list.getFont());
        setBackground(selected ? list.getSelectionBackground() : list.getBackground());
        setForeground(selected ? list.getSelectionForeground() : list.getForeground());
        customize(list, value, index, selected, hasFocus);
        return this;
    }
}
