/* Stand-in for the IDE's Notification (see README): a title, content and action buttons, shown by
 * publishing it on the project's Notifications.TOPIC. */
package com.intellij.notification;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Notification {
    private final String title;
    private final String content;
    private final NotificationType type;
    private final List<NotificationAction> actions = new CopyOnWriteArrayList<>();
    private volatile boolean expired;

    public Notification(String title, String content, NotificationType type) {
        this.title = title;
        this.content = content;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public NotificationType getType() {
        return type;
    }

    public Notification addAction(NotificationAction action) {
        actions.add(action);
        return this;
    }

    public List<NotificationAction> getActions() {
        return List.copyOf(actions);
    }

    /** Shows it: publishes it on the project's (or, without one, the application's) Notifications.TOPIC. */
    public void notify(Project project) {
        (project != null ? project.getMessageBus() : ApplicationManager.getApplication().getMessageBus())
                .syncPublisher(Notifications.TOPIC).notify(this);
    }

    public void expire() {
        expired = true;
    }

    public boolean isExpired() {
        return expired;
    }
}
