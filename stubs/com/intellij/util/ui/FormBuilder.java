/* Stand-in for the IDE's FormBuilder (see README): builds a two-column GridBagLayout form of
 * labelled rows, right-column rows, gaps and full-width rows. */
package com.intellij.util.ui;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class FormBuilder {
    private static final int ROW_GAP = 4;
    private static final int LABEL_GAP = 8;

    private final JPanel panel = new JPanel(new GridBagLayout());
    private int row;

    public static FormBuilder createFormBuilder() {
        return new FormBuilder();
    }

    /** A row with [labelText] on the left and [component] on the right. */
    public FormBuilder addLabeledComponent(String labelText, JComponent component) {
        JLabel label = new JLabel(labelText);
        label.setLabelFor(component);
        add(label, 0, 1, 0, GridBagConstraints.NONE, new Insets(top(), 0, 0, LABEL_GAP));
        add(component, 1, 1, 0, GridBagConstraints.HORIZONTAL, new Insets(top(), 0, 0, 0));
        row++;
        return this;
    }

    /** A row holding [component] in the right column only. */
    public FormBuilder addComponentToRightColumn(JComponent component) {
        add(component, 1, 1, 0, GridBagConstraints.HORIZONTAL, new Insets(top(), 0, 0, 0));
        row++;
        return this;
    }

    public FormBuilder addVerticalGap(int height) {
        add(Box.createVerticalStrut(height), 0, 2, 0, GridBagConstraints.NONE, new Insets(0, 0, 0, 0));
        row++;
        return this;
    }

    /** A row holding [component] across both columns. */
    public FormBuilder addComponent(JComponent component) {
        add(component, 0, 2, 0, GridBagConstraints.HORIZONTAL, new Insets(top(), 0, 0, 0));
        row++;
        return this;
    }

    /** A full-width row that takes all leftover height, [topInset] below the row above. */
    public FormBuilder addComponentFillVertically(JPanel component, int topInset) {
        add(component, 0, 2, 1, GridBagConstraints.BOTH, new Insets(topInset, 0, 0, 0));
        row++;
        return this;
    }

    public JPanel getPanel() {
        return panel;
    }

    private int top() {
        return row == 0 ? 0 : ROW_GAP;
    }

    private void add(java.awt.Component c, int x, int width, double weighty, int fill, Insets insets) {
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = x;
        g.gridy = row;
        g.gridwidth = width;
        g.weightx = x == 0 && width == 1 ? 0 : 1;
        g.weighty = weighty;
        g.fill = fill;
        g.anchor = GridBagConstraints.WEST;
        g.insets = insets;
        panel.add(c, g);
    }
}
