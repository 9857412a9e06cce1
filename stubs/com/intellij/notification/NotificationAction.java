/* Stand-in for the IDE's NotificationAction (see README): a button on a notification. */
package com.intellij.notification;

public abstract class NotificationAction {
    private final String text;

    protected NotificationAction(String text) {
        this.text = text;
    }

    /** An action that runs [action] and then expires its notification (one click only). */
    public static NotificationAction createSimpleExpiring(String text, Runnable action) {
        return new NotificationAction(text) {
            @Override
            public void perform(Notification notification) {
                if (notification.isExpired()) return;
                action.run();
                notification.expire();
            }
        };
    }

    public String getText() {
        return text;
    }

    /** Runs the action for [notification] (the launcher calls this when its button is clicked). */
    public abstract void perform(Notification notification);
}
