/*
 * Decides how to alert the user when a personal letter arrives and counts letters shown since the
 * last clear. showNotification first checks whether the letter's list is already open and in the
 * foreground. If so, it only plays a sound (screen off) or vibrates (screen on). Otherwise canShow
 * and playVoice choose between a sound alone and a posted notification whose text comes from
 * genMsgNotificationContent. clearNotificaton cancels the notification and resets the shared
 * msgNum, so the next count starts again at 1.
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
import com.talnetec.ixvaren.model.PersonalLetter;
import com.talnetec.ixvaren.ui.ExtraConfig;
import com.talnetec.ixvaren.ui.MainActivity;

public class PersonalLetterNotificationProcessor extends MessageNotificationProcessor {
	/**
	 * A fixed id, so each notify call replaces the previous letter notification instead of adding
	 * another; clearNotificaton cancels by the same id.
	 */
	private static final int NOTIFICATION_ID = 99999982;
	/**
	 * Counts letters notified since the last clear. It goes up only when a notification is
	 * actually built and goes back to 0 in clearNotificaton.
	 */
	private int msgNum;

	public PersonalLetterNotificationProcessor(NotificationManager nm) {
		super(nm);
	}

	@Override
	public void showNotification(Context c, Object message, boolean canShow,
			boolean playVoice) {
		IMRelatedActivityStatus plStatus = IMRelatedActivityStatusManager
				.getInstance().getPersonalLetterStatus();
		DeviceStatusManager dsm = DeviceStatusManager.getInstance(c);

		// Any other message type is dropped with no sound, vibration or notification.
		if (!(message instanceof PersonalLetter))
			return;
		PersonalLetter pl = (PersonalLetter) message;

		// The list id is turned into a string to match the open page's group id. All three
		// conditions must hold, so an open page that is in the background still gets a
		// notification.
		if (plStatus.isOpen()
				&& plStatus.getCurGroupId().equals("" + pl.getListId())
				&& plStatus.isInForeground()) {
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
			// Reached only when canShow is false: nothing is posted and msgNum stays unchanged.
			return;
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				App.getAppContext());
		Intent notifyIntent = new Intent(c, MainActivity.class);
		notifyIntent
				.setAction(ExtraConfig.BaseReceiverAction.ACTION_COME_FROM_MESSAGE_NOTIFICATION);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses the matching PendingIntent and updates it
		// in place rather than creating one per letter.
		PendingIntent pendingIntent = PendingIntent.getActivity(c, 0,
				notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setTicker(c.getString(R.string.app_name))
				.setContentTitle(c.getString(R.string.app_name))
				.setContentText(genMsgNotificationContent(c))
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.ic_notify)
				.setContentIntent(pendingIntent);
		Notification notification = builder.build();
		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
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
		msgNum = 0;
	}

	private String genMsgNotificationContent(Context c) {
		// Increments before formatting, so three letters with no clear in between give "3"
		// followed by the string resource.
		msgNum++;
		return msgNum + c.getString(R.string.notification_info_plmsg);
	}
}
