/* Stand-in for the IDE's Configurable (see README): a settings page; the launcher shows it in a dialog
 * and calls apply when OK is pressed with the page modified. */
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface Configurable {
    String getDisplayName();

    JComponent createComponent();

    boolean isModified();

    void apply();

    default void reset() {
    }

    default void disposeUIResources() {
    }
}
