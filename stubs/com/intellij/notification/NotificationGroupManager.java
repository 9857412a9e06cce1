/* Stand-in for the IDE's NotificationGroupManager (see README): the groups the launcher registered from
 * plugin.xml; an undeclared group is null. */
package com.intellij.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NotificationGroupManager {
    private static final NotificationGroupManager instance = new NotificationGroupManager();
    private final Map<String, NotificationGroup> groups = new ConcurrentHashMap<>();

    private NotificationGroupManager() {
    }

    public static NotificationGroupManager getInstance() {
        return instance;
    }

    /** The group registered under [id], or null. */
    public NotificationGroup getNotificationGroup(String id) {
        return groups.get(id);
    }

    public NotificationGroup registerNotificationGroup(String id) {
        return groups.computeIfAbsent(id, k -> new NotificationGroup());
    }
}
