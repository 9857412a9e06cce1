/* Stand-in for the IDE's ComboBox (see README): a JComboBox; the swing-popup flag is only kept. */
package com.intellij.openapi.ui;

import javax.swing.JComboBox;

public class ComboBox<E> extends JComboBox<E> {
    private boolean swingPopup = true;

    public ComboBox() {
    }

    public ComboBox(E[] items) {
        super(items);
    }

    public boolean isSwingPopup() {
        return swingPopup;
    }

    public void setSwingPopup(boolean swingPopup) {
        this.swingPopup = swingPopup;
    }
}
