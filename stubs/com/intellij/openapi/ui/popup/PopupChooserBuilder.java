/* Stand-in for the IDE's popup chooser builder (see README): a title, a renderer and a callback
 * for a popup that lets the user pick one item. */
package com.intellij.openapi.ui.popup;

import javax.swing.AbstractAction;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

/**
 * Builds a single-selection JList over a copy of the items with the first one preselected and
 * wraps it in a JBPopup; hovering a cell selects it, and a click on a cell or Enter closes the
 * popup before passing the selection to the callback.
 */
public class PopupChooserBuilder<T> {
    private final List<T> items;
    private String title;
    private ListCellRenderer<? super T> renderer;
    private Consumer<? super T> callback;

    PopupChooserBuilder(List<? extends T> items) {
        this.items = new ArrayList<>(items);
    }

    public PopupChooserBuilder<T> setTitle(String title) {
        this.title = title;
        return this;
    }

    public PopupChooserBuilder<T> setRenderer(ListCellRenderer<? super T> renderer) {
        this.renderer = renderer;
        return this;
    }

    /** [callback] gets the item the user picks. */
    public PopupChooserBuilder<T> setItemChosenCallback(Consumer<? super T> callback) {
        this.callback = callback;
        return this;
    }

    /** A popup listing the items; a click or Enter picks one, closes the popup and calls the callback. */
    public JBPopup createPopup() {
        JList<T> list = new JList<>(new Vector<>(items));
        if (renderer != null) list.setCellRenderer(renderer);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        if (!items.isEmpty()) list.setSelectedIndex(0);
        JBPopup popup = new JBPopup(list, title);
        Runnable choose = () -> {
            T value = list.getSelectedValue();
            if (value == null) return;
            popup.cancel();
            if (callback != null) callback.accept(value);
        };
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (indexAt(e) >= 0) choose.run();
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                int i = indexAt(e);
                if (i >= 0) list.setSelectedIndex(i);
            }

            private int indexAt(MouseEvent e) {
                int i = list.locationToIndex(e.getPoint());
                return i >= 0 && list.getCellBounds(i, i).contains(e.getPoint()) ? i : -1;
            }
        };
        list.addMouseListener(mouse);
        list.addMouseMotionListener(mouse);
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "chooseItem");
        list.getActionMap().put("chooseItem", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                choose.run();
            }
        });
        return popup;
    }
}
