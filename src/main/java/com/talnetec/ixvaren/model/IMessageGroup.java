/*
 * Contract for an entry in a message list: unread count and cache resets, modify time, title,
 * icon, latest content with its send state (one of the three constants), and whether notifications
 * are on.
 */
package com.talnetec.ixvaren.model;

public interface IMessageGroup {
    public static final int SEND_OK = 0;
    public static final int SEND_NG = 1;
    public static final int SENDING = 2;

    public void resetNewMessageCount();

    public void resetNewMessageCache();

    public int getNewMessageCount();

    public long getModifyTime();

    public String getGroupTitle();

    public String getGroupIcon();

    public String getLatestMessageContent();

    public int getLatestMessageSendStatus();

    public boolean notificationIsOpened();
}
