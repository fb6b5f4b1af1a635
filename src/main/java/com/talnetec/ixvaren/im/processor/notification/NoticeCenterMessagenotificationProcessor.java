/*
 * Shows or suppresses notifications for notice-center messages. Unlike the other processors, the
 * foreground check compares no group id: any open, foreground notice-center screen suppresses the
 * notification in favour of a sound or vibration. Otherwise one notification under a fixed id is
 * posted or replaced. It shows the message text for the first message after a clear and a count
 * after that. msgNum is shared with clearNotificaton.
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
import com.talnetec.ixvaren.model.NoticeCenterMessage;
import com.talnetec.ixvaren.ui.ExtraConfig;
import com.talnetec.ixvaren.ui.MainActivity;

public class NoticeCenterMessagenotificationProcessor extends
		MessageNotificationProcessor {

	private final static int NOTIFICATION_ID = 99999880;
	private int msgNum;
	
	public NoticeCenterMessagenotificationProcessor(
			NotificationManager notificationManager) {
		super(notificationManager);
	}

	/* (non-Javadoc)
	 * @see com.talnetec.ixvaren.im.processor.MessageNotificationProcessor#showNotification(android.content.Context, java.lang.Object, boolean, boolean)
	 */
	@Override
	public void showNotification(Context context, Object extraData,
			boolean showNotification, boolean playVoice) {
		// Anything other than a NoticeCenterMessage, including null, is ignored before any status
		// is read.
		if (!(extraData instanceof NoticeCenterMessage)) {
			return;
		}
		
		IMRelatedActivityStatus ncStatus = IMRelatedActivityStatusManager.getInstance()
				.getNoticeCenterStatus();
		
		DeviceStatusManager deviceStatusManager = DeviceStatusManager.getInstance(context);
		
		NoticeCenterMessage msg = (NoticeCenterMessage) extraData;
		
		if (ncStatus.isOpen() && ncStatus.isInForeground()) {
			// With the screen off a sound is played, since the open screen cannot be seen;
			// otherwise the device only vibrates.
			if (deviceStatusManager.isScreenOff()) {
				MessageNotificationManager.getInstance().playNotificationVoice();
			} else {
				MessageNotificationManager.getInstance().vibrate();
			}
			return;
		}
		// When the notification is suppressed, msgNum is not advanced, so the next shown
		// notification still counts from the last one shown.
		if (!showNotification) {
			if (playVoice) {
				MessageNotificationManager.getInstance().playNotificationVoice();
			}
			return;
		}
							
		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(App.getAppContext());
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(ExtraConfig.BaseReceiverAction.ACTION_COME_FROM_MESSAGE_NOTIFICATION);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setTicker(context.getString(R.string.app_name))
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(genMsgNotificationContent(msg.getMessage(), context))
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.ic_notify)
				.setContentIntent(pendingIntent);
				
		Notification notification = notificationBuilder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Posting under the same id makes the count text replace the earlier single-message text.
		notificationManager.notify(NOTIFICATION_ID, notification);
		if (playVoice) {
			MessageNotificationManager.getInstance().playNotificationVoice();
		}
	}

	/* (non-Javadoc)
	 * @see com.talnetec.ixvaren.im.processor.MessageNotificationProcessor#clearNotificaton(int)
	 */
	@Override
	public void clearNotificaton(int notificationId) {
		// Resetting to zero makes the next message show its own text again; the argument is not
		// used.
		notificationManager.cancel(NOTIFICATION_ID);
		msgNum = 0;
	}
	
	/**
	 * Worked example: after a clear, the first message shows its own text, the second shows "2"
	 * followed by the resource string, the third "3", and so on.
	 */
	private String genMsgNotificationContent(String title, Context context) {
		++msgNum;
		if (msgNum == 1) {
			return title;
		}
		return msgNum + context.getString(R.string.notification_info_ncm);
	}
}
