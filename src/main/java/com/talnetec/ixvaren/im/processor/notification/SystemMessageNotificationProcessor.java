/*
 * Posts a notification for system messages that opens NotificationActivity. Unlike the chat-style
 * processors, it checks no open-page state, and it stays fully silent when canShow is false. Each
 * shown notification raises msgNum, which is used in the text; clearNotificaton cancels the
 * notification and resets the count.
 */
package com.talnetec.ixvaren.im.processor.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.im.processor.MessageNotificationProcessor;
import com.talnetec.ixvaren.ui.ExtraConfig;
import com.talnetec.ixvaren.ui.my.notification.NotificationActivity;

public class SystemMessageNotificationProcessor extends
		MessageNotificationProcessor {
	/**
	 * A public fixed id, so each new system notification replaces the previous one, and other code
	 * can cancel it directly.
	 */
	public static final int NOTIFICATION_ID = 99999981;
	/**
	 * Number of system notifications built since the last clear.
	 */
	private int msgNum;

	public SystemMessageNotificationProcessor(NotificationManager nm) {
		super(nm);
	}

	@Override
	public void showNotification(Context c, Object message, boolean canShow,
			boolean playVoice) {
		// Returns with no sound even if playVoice is true.
		if (!canShow) {
			// 没有打开相关页面且不显示通知，不显示，也不播放通知声音
			return;
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				App.getAppContext());
		// The tap target is NotificationActivity, with the system-notification action so the
		// receiving screen can tell where it was launched from.
		Intent notifyIntent = new Intent(c, NotificationActivity.class);
		notifyIntent
				.setAction(ExtraConfig.BaseReceiverAction.ACTION_COME_FROM_SYSTEM_NOTIFICATION);

		PendingIntent pendingIntent = PendingIntent.getActivity(c, 0,
				notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setTicker(c.getString(R.string.app_name))
				.setContentTitle(c.getString(R.string.app_name))
				.setContentText(genMsgNotificationContent(c))
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.ic_notify)
				.setContentIntent(pendingIntent);
		Notification notification = builder.build();
		// Auto-cancel makes the notification disappear once tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// 显示通知
		notificationManager.notify(NOTIFICATION_ID, notification);

		if (playVoice) {
			// 播放通知声音
			MessageNotificationManager.getInstance().playNotificationVoice();
		}
	}

	@Override
	public void clearNotificaton(int notificationType) {
		notificationManager.cancel(NOTIFICATION_ID);
		// Resetting here makes the next notification read 1 again.
		msgNum = 0;
	}

	private String genMsgNotificationContent(Context c) {
		// After four notifications with no clear, the text reads "4" plus the system-message
		// string resource.
		msgNum++;
		return msgNum + c.getString(R.string.notification_info_system_msg);
	}

}
