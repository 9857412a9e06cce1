/* Stand-in for the IDE's ActionManager (see README): actions by id and the groups they are added to.
 * It registers the IDE's licence action "RegisterPlugins", which only says no licence can be had here. */
package com.intellij.openapi.actionSystem;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ActionManager {
    private static ActionManager instance;
    private final Map<String, AnAction> actions = new LinkedHashMap<>();
    private final Map<String, List<String>> groups = new HashMap<>();

    private ActionManager() {
        registerAction("RegisterPlugins", new AnAction("Register Plugins...") {
            @Override
            public void actionPerformed(AnActionEvent e) {
                if (GraphicsEnvironment.isHeadless()) return;
                Runnable show = () -> JOptionPane.showMessageDialog(null,
                        "This is a stand-in for the IDE: no license can be had here.\n"
                                + "Plug-ins that need a license stay unlicensed.",
                        "Licenses", JOptionPane.INFORMATION_MESSAGE);
                if (SwingUtilities.isEventDispatchThread()) show.run();
                else SwingUtilities.invokeLater(show);
            }
        });
    }

    public static synchronized ActionManager getInstance() {
        if (instance == null) instance = new ActionManager();
        return instance;
    }

    /** The action registered under [id], or null. */
    public synchronized AnAction getAction(String id) {
        return actions.get(id);
    }

    public synchronized void registerAction(String id, AnAction action) {
        actions.put(id, action);
    }

    /** The id [action] is registered under, or null. */
    public synchronized String getId(AnAction action) {
        for (Map.Entry<String, AnAction> entry : actions.entrySet()) {
            if (entry.getValue() == action) return entry.getKey();
        }
        return null;
    }

    public synchronized void addToGroup(String groupId, String actionId) {
        List<String> ids = groups.computeIfAbsent(groupId, g -> new ArrayList<>());
        if (!ids.contains(actionId)) ids.add(actionId);
    }

    /** The ids added to [groupId], in the order they were added. */
    public synchronized List<String> getGroupActionIds(String groupId) {
        return new ArrayList<>(groups.getOrDefault(groupId, List.of()));
    }
}
