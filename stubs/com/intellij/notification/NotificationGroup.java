/* Stand-in for the IDE's NotificationGroup (see README): creates notifications of one declared group. */
package com.intellij.notification;

public class NotificationGroup {
    NotificationGroup() {
    }

    public Notification createNotification(String title, String content, NotificationType type) {
        return new Notification(title, content, type);
    }

    public Notification createNotification(String content, NotificationType type) {
        return createNotification("", content, type);
    }
}
