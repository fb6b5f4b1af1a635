/*
 * Event asking for a notification about a pushed message. It holds the notification type, the
 * message object, and two booleans for whether the notification and the sound are enabled. All
 * four come from the constructor, and each can be replaced through its setter.
 */
package com.talnetec.ixvaren.ui.teaching.event;

import com.talnetec.ixvaren.im.manager.MessageNotificationManager;

public class ShowPushedMessageNotificationEvent {
    private MessageNotificationManager.NotificationType type;
    /**
     * Typed as Object, so a receiver has to cast it before use; nothing here ties its class to
     * type.
     */
    private Object msgObject;
    private boolean notificationEnable;
    private boolean soundEnable;

    public ShowPushedMessageNotificationEvent(MessageNotificationManager.NotificationType type, Object msgObject, boolean notificationEnable, boolean soundEnable) {
        this.type = type;
        this.msgObject = msgObject;
        this.notificationEnable = notificationEnable;
        this.soundEnable = soundEnable;
    }

    public MessageNotificationManager.NotificationType getType() {
        return type;
    }

    public void setType(MessageNotificationManager.NotificationType type) {
        this.type = type;
    }

    public Object getMsgObject() {
        return msgObject;
    }

    public void setMsgObject(Object msgObject) {
        this.msgObject = msgObject;
    }

    public boolean isNotificationEnable() {
        return notificationEnable;
    }

    public void setNotificationEnable(boolean notificationEnable) {
        this.notificationEnable = notificationEnable;
    }

    public boolean isSoundEnable() {
        return soundEnable;
    }

    public void setSoundEnable(boolean soundEnable) {
        this.soundEnable = soundEnable;
    }
}
