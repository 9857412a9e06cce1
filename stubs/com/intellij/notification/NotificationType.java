/* Stand-in for the IDE's NotificationType (see README): how serious a notification is. */
package com.intellij.notification;

public enum NotificationType { INFORMATION, WARNING, ERROR }
