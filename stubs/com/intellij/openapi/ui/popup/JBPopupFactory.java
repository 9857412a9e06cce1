/* Stand-in for the IDE's JBPopupFactory (see README): makes chooser popups over a list of items. */
package com.intellij.openapi.ui.popup;

import java.util.List;

public class JBPopupFactory {
    private static final JBPopupFactory INSTANCE = new JBPopupFactory();

    public static JBPopupFactory getInstance() {
        return INSTANCE;
    }

    public <T> PopupChooserBuilder<T> createPopupChooserBuilder(List<? extends T> items) {
        return new PopupChooserBuilder<>(items);
    }
}
