/*
 * Immutable event pairing a notification type from MessageNotificationManager with an int id. Both
 * are set in the constructor and only read afterwards, so a receiver needs both values to pick out
 * the notification.
 */
package com.talnetec.ixvaren.ui.teaching.event;

import com.talnetec.ixvaren.im.manager.MessageNotificationManager;

/**
 * Asks for the notification of the given type and id to be removed.
 */
public class ClearNotificationEvent {
    private MessageNotificationManager.NotificationType notificationType;
    /**
     * An int, the type Android's notification ids use.
     */
    private int notificationId;

    public ClearNotificationEvent(MessageNotificationManager.NotificationType notificationType, int notificationId) {
        this.notificationType = notificationType;
        this.notificationId = notificationId;
    }

    public MessageNotificationManager.NotificationType getNotificationType() {
        return notificationType;
    }

    public int getNotificationId() {
        return notificationId;
    }
}
