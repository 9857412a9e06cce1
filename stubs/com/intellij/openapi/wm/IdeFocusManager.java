/* Stand-in for the IDE's IdeFocusManager (see README): moves keyboard focus to a component. */
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import javax.swing.SwingUtilities;
import java.awt.Component;

public class IdeFocusManager {
    public static IdeFocusManager getInstance(Project project) {
        return project.getService(IdeFocusManager.class);
    }

    /** Focuses [c] on the Swing thread; [forced] also brings its window to the front. */
    public void requestFocus(Component c, boolean forced) {
        Runnable focus = () -> {
            if (forced) c.requestFocus();
            else c.requestFocusInWindow();
        };
        if (SwingUtilities.isEventDispatchThread()) focus.run();
        else SwingUtilities.invokeLater(focus);
    }
}
