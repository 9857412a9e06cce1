/* Stand-in for the IDE's Notifications topic (see README): Notification.notify publishes here on the
 * project's message bus; the launcher subscribes and shows the balloons. */
package com.intellij.notification;

import com.intellij.util.messages.Topic;

public interface Notifications {
    Topic<Notifications> TOPIC = Topic.create("Notifications", Notifications.class);

    void notify(Notification notification);
}
