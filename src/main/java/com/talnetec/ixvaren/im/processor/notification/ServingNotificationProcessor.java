/*
 * Alerts the user about serving messages, which arrive as a list whose first element supplies the
 * serving id. When that serving page is open and in the foreground, showNotification only plays a
 * sound (screen off) or vibrates (screen on). Otherwise canShow and playVoice decide between a
 * sound alone and a notification that opens MainActivity. The notification text shows msgNum,
 * which clearNotificaton resets along with cancelling the notification.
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
import com.talnetec.ixvaren.model.ServingMessage;
import com.talnetec.ixvaren.ui.ExtraConfig;
import com.talnetec.ixvaren.ui.MainActivity;

import java.util.List;

public class ServingNotificationProcessor extends MessageNotificationProcessor {
	/**
	 * A fixed id, so a newer serving notification replaces the shown one rather than stacking; the
	 * same id is used to cancel it.
	 */
	private static final int NOTIFICATION_ID = 99999984;
	/**
	 * Counts notification builds, not messages, since the last clear.
	 */
	private int msgNum;

	public ServingNotificationProcessor(NotificationManager nm) {
		super(nm);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void showNotification(Context c, Object message, boolean canShow,
			boolean playVoice) {
		IMRelatedActivityStatus servingStatus = IMRelatedActivityStatusManager
				.getInstance().getServingStatus();
		DeviceStatusManager dsm = DeviceStatusManager.getInstance(c);

		// The caller must pass a List of ServingMessage. A null or empty list returns before any
		// sound or notification.
		List<ServingMessage> sms = (List<ServingMessage>) message;
		if (sms == null || sms.size() == 0)
			return;
		// Only the first message's serving id is checked. A batch of five messages still raises
		// msgNum by one, not five.
		ServingMessage firstMsg = sms.get(0);
		int servingId = firstMsg.getServingId();

		// All three conditions must hold; a page that is open for another serving id, or is in the
		// background, falls through to the notification path.
		if (servingStatus.isOpen()
				&& servingStatus.getCurGroupId().equals("" + servingId)
				&& servingStatus.isInForeground()) {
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
			// When canShow is false, only the optional sound plays and msgNum is left as it is.
			return;
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				App.getAppContext());
		Intent notifyIntent = new Intent(c, MainActivity.class);
		notifyIntent
				.setAction(ExtraConfig.BaseReceiverAction.ACTION_COME_FROM_MESSAGE_NOTIFICATION);

		// Request code 0 and FLAG_UPDATE_CURRENT make repeated calls update one PendingIntent
		// rather than create new ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(c, 0,
				notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setTicker(c.getString(R.string.app_name))
				.setContentTitle(c.getString(R.string.app_name))
				.setContentText(genMsgNotificationContent(c))
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.ic_notify)
				.setContentIntent(pendingIntent);
		Notification notification = builder.build();
		// Auto-cancel removes the notification when it is tapped.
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
		// After two builds without a clear, the text is "2" followed by the serving string
		// resource.
		msgNum++;
		return msgNum + c.getString(R.string.notification_info_serving_msg);
	}
}
