/* Stand-in for the IDE's JBPopup (see README): a small undecorated window holding a component;
 * it closes on Escape or when it loses focus. */
package com.intellij.openapi.ui.popup;

import com.intellij.ui.JBColor;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Opens a modeless undecorated JDialog owned by the owner's window, holding an optional bold title
 * over the content in a scroll pane no taller than 320 pixels; Escape or loss of focus disposes
 * it, and cancel clears the window so a later show can open a new one.
 */
public class JBPopup {
    private final JComponent content;
    private final String title;
    private JDialog window;

    JBPopup(JComponent content, String title) {
        this.content = content;
        this.title = title;
    }

    /** Shows the popup with its top-left corner at [point]. */
    public void show(RelativePoint point) {
        open(point.getComponent(), point.getScreenPoint());
    }

    /** Shows the popup centred over the focused component (or the active window). */
    public void showInFocusCenter() {
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Component focus = kfm.getFocusOwner();
        open(focus != null ? focus : kfm.getActiveWindow(), null);
    }

    public void cancel() {
        if (window != null) window.dispose();
        window = null;
    }

    private void open(Component owner, Point at) {
        if (GraphicsEnvironment.isHeadless() || window != null) return;
        Window ownerWindow = owner == null ? null
                : owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
        JDialog d = new JDialog(ownerWindow, Dialog.ModalityType.MODELESS);
        d.setUndecorated(true);
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createLineBorder(JBColor.border()));
        if (title != null) {
            JLabel label = new JLabel(title);
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            label.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
            panel.add(label, BorderLayout.NORTH);
        }
        JScrollPane scroll = new JScrollPane(content);
        scroll.setBorder(null);
        panel.add(scroll, BorderLayout.CENTER);
        d.setContentPane(panel);
        d.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelPopup");
        d.getRootPane().getActionMap().put("cancelPopup", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        d.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowLostFocus(WindowEvent e) {
                if (window == d) cancel();
            }
        });
        d.pack();
        if (d.getHeight() > 320) d.setSize(d.getWidth() + scroll.getVerticalScrollBar().getPreferredSize().width, 320);
        if (at != null) d.setLocation(at);
        else d.setLocationRelativeTo(owner);
        window = d;
        d.setVisible(true);
        content.requestFocusInWindow();
    }
}
