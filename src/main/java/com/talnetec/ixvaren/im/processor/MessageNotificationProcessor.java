/*
 * Base for notification handlers that share the NotificationManager passed in at construction;
 * each subclass decides how a message object becomes a shown notification and how one is cleared
 * by its id.
 */
package com.talnetec.ixvaren.im.processor;

import android.app.NotificationManager;
import android.content.Context;

public abstract class MessageNotificationProcessor {

	protected NotificationManager notificationManager;

	public MessageNotificationProcessor(NotificationManager notificationManager) {
		super();
		this.notificationManager = notificationManager;
	}

	public abstract void showNotification(Context context, Object message,
			boolean shouldPlayVoice, boolean necessary);

	public abstract void clearNotificaton(int notificationId);
}
