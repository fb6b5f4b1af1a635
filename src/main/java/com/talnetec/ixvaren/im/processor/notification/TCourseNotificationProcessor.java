/*
 * Alerts the user about a teaching-course message. When the matching course page is open and in
 * the foreground, showNotification only plays a sound (screen off) or vibrates (screen on).
 * Otherwise canShow and playVoice choose between a sound alone and a notification that opens
 * TeachingMessageGroupActivity. The text comes from genMsgNotificationContent, which raises msgNum
 * and stores the text in notificationContent. clearNotificaton cancels the notification and resets
 * both fields.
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
import com.talnetec.ixvaren.im.manager.DeviceStatusManager;
import com.talnetec.ixvaren.im.manager.IMRelatedActivityStatusManager;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.im.model.IMRelatedActivityStatus;
import com.talnetec.ixvaren.im.processor.MessageNotificationProcessor;
import com.talnetec.ixvaren.ui.teaching.TeachingMessageGroupActivity;
import com.talnetec.ixvaren.ui.teaching.model.TCourseMessage;

public class TCourseNotificationProcessor extends MessageNotificationProcessor {

	public TCourseNotificationProcessor(NotificationManager nm) {
		super(nm);
	}

	/**
	 * A public fixed id, reused for every course notification, so a new one replaces the old one
	 * and clearNotificaton cancels it.
	 */
	public static final int MSG_NOTIFICATION_ID = 998877;
	/**
	 * Notifications built since the last clear.
	 */
	private int msgNum;

	/**
	 * Holds the most recent notification text, and is reset to an empty string on clear.
	 */
	private String notificationContent;

	@Override
	public void showNotification(Context c, Object message, boolean canShow,
			boolean playVoice) {

		IMRelatedActivityStatus tcourseStatus = IMRelatedActivityStatusManager
				.getInstance().getTcourseStatus();

		DeviceStatusManager dsm = DeviceStatusManager.getInstance(c);

		// Messages of any other type are dropped silently.
		if (!(message instanceof TCourseMessage))
			return;
		TCourseMessage pm = (TCourseMessage) message;

		// The course id is turned into a string to match the open group id. An open page in the
		// background does not count as being open.
		if (tcourseStatus.isOpen()
				&& tcourseStatus.getCurGroupId().equals(pm.getCourseId() + "")
				&& tcourseStatus.isInForeground()) {
			if (dsm.isScreenOff()) {
				// 屏幕黑屏，播放声音即可
				MessageNotificationManager.getInstance()
						.playNotificationVoice();
			} else {
				// 屏幕不黑屏，手机震动
				MessageNotificationManager.getInstance().vibrate();
			}
			return;
		}

		// 没有打开相关页面
		if (!canShow) {
			// 不显示通知，但是播放通知声音
			if (playVoice)
				MessageNotificationManager.getInstance()
						.playNotificationVoice();
			// When canShow is false, the optional sound plays and no count is taken.
			return;
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				App.getAppContext());
		// The intent carries no action or extras, so the activity opens without knowing which
		// course raised it.
		Intent notifyIntent = new Intent(c, TeachingMessageGroupActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(c, 0,
				notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setTicker(c.getString(R.string.app_name))
				.setContentTitle(c.getString(R.string.app_name))
				.setContentText(genMsgNotificationContent(c))
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.ic_notify)
				.setContentIntent(pendingIntent);
		Notification notification = builder.build();
		// Auto-cancel removes the notification once tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// 显示通知
		notificationManager.notify(MSG_NOTIFICATION_ID, notification);

		if (playVoice) {
			// 播放通知声音
			MessageNotificationManager.getInstance().playNotificationVoice();
		}
	}

	@Override
	public void clearNotificaton(int notificationType) {
		notificationManager.cancel(MSG_NOTIFICATION_ID);
		msgNum = 0;
		// An empty string rather than null, matching a state where nothing has been shown.
		notificationContent = "";
	}

	private String genMsgNotificationContent(Context c) {
		msgNum++;
		// After three notifications with no clear, the text reads "3" followed by the
		// teaching-course string resource.
		notificationContent = msgNum
				+ c.getString(R.string.notification_info_tcourse_msg);

		return notificationContent;
	}

}
