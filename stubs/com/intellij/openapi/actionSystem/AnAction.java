/* Stand-in for the IDE's AnAction (see README): an action with a template presentation and a keyboard
 * shortcut set; registerCustomShortcutSet binds it to a component's keys. */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import java.awt.event.ActionEvent;
import java.util.Collections;

/**
 * Wires registerCustomShortcutSet's keystrokes into the component's Swing input and action maps,
 * running update and then actionPerformed when enabled, and unbinds them on disposal.
 */
public abstract class AnAction {
    private final Presentation templatePresentation;
    private ShortcutSet shortcutSet = new ShortcutSet();

    protected AnAction() {
        this(null);
    }

    protected AnAction(String text) {
        templatePresentation = new Presentation(text);
    }

    public Presentation getTemplatePresentation() {
        return templatePresentation;
    }

    public void update(AnActionEvent e) {
    }

    public abstract void actionPerformed(AnActionEvent e);

    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }

    public void copyShortcutFrom(AnAction source) {
        setShortcutSet(source.getShortcutSet());
    }

    public ShortcutSet getShortcutSet() {
        return shortcutSet;
    }

    public void setShortcutSet(ShortcutSet shortcutSet) {
        this.shortcutSet = shortcutSet;
    }

    /**
     * Makes [shortcutSet] run this action while focus is inside [component] (update first, then
     * actionPerformed when enabled); the key bindings are removed when [parentDisposable] is disposed.
     */
    public void registerCustomShortcutSet(ShortcutSet shortcutSet, JComponent component, Disposable parentDisposable) {
        setShortcutSet(shortcutSet);
        Object actionKey = new Object();
        component.getActionMap().put(actionKey, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // The event has no project and no data, unlike the IDE, which fills it from the
                // component's data context.
                AnActionEvent e = new AnActionEvent(null, new Presentation(templatePresentation.getText()), Collections.emptyMap(), false);
                update(e);
                if (e.getPresentation().isEnabledAndVisible()) AnAction.this.actionPerformed(e);
            }
        });
        InputMap inputMap = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        KeyStroke[] keyStrokes = shortcutSet.getKeyStrokes();
        for (KeyStroke keyStroke : keyStrokes) inputMap.put(keyStroke, actionKey);
        Disposer.register(parentDisposable, () -> {
            for (KeyStroke keyStroke : keyStrokes) {
                if (inputMap.get(keyStroke) == actionKey) inputMap.remove(keyStroke);
            }
            component.getActionMap().remove(actionKey);
        });
    }
}
