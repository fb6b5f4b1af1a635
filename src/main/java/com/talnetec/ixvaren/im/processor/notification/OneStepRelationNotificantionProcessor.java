/*
 * Shows or suppresses notifications for private messages. If the conversation screen for the
 * message's relation id is open in the foreground, it only plays a sound when the screen is off or
 * vibrates otherwise. Any other case posts or replaces a single notification under a fixed id,
 * whose text counts messages since the last clear. msgNum is incremented by showNotification and
 * reset by clearNotificaton.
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
import com.talnetec.ixvaren.model.OneStepRelationMessage;
import com.talnetec.ixvaren.ui.ExtraConfig;
import com.talnetec.ixvaren.ui.MainActivity;

/**
 * 显示私信消息通知的处理器
 */
public class OneStepRelationNotificantionProcessor extends
		MessageNotificationProcessor {

	private final static int NOTIFICATION_ID = 99999957;
	private int msgNum;
	
	public OneStepRelationNotificantionProcessor(
			NotificationManager notificationManager) {
		super(notificationManager);
	}

	/* (non-Javadoc)
	 * @see com.talnetec.ixvaren.im.processor.MessageNotificationProcessor#
	 * showNotification(android.content.Context, java.lang.Object, boolean, boolean)
	 */
	@Override
	public void showNotification(Context context, Object extraData,
			boolean showNotification, boolean playVoice) {
		IMRelatedActivityStatus oneStepRelationStatus = IMRelatedActivityStatusManager.getInstance()
				.getOneStepRelationStatus();
		
		DeviceStatusManager deviceStatusManager = DeviceStatusManager.getInstance(context);
		
		// Null or other types are ignored; the status lookups above have already run but change
		// nothing.
		if (!(extraData instanceof OneStepRelationMessage)) {
			return;
		}
		
		OneStepRelationMessage msg = (OneStepRelationMessage) extraData;
		
		// The relation id is turned into text because the open screen's group id is a String; a
		// message for a different conversation still produces a notification.
		if (oneStepRelationStatus.isOpen()
				&& oneStepRelationStatus.getCurGroupId().equals(msg.getRelationId() + "") 
				&& oneStepRelationStatus.isInForeground()) {
			if (deviceStatusManager.isScreenOff()) {
				MessageNotificationManager.getInstance().playNotificationVoice();
			} else {
				MessageNotificationManager.getInstance().vibrate();
			}
			return;
		}
		// When the notification is suppressed, msgNum is left unchanged and only the optional
		// sound plays.
		if (!showNotification) {
			if (playVoice) {
				MessageNotificationManager.getInstance().playNotificationVoice();
			}
			return;
		}
							
		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(App.getAppContext());
		Intent intent = new Intent(context, MainActivity.class);
		// This processor uses ACTION_NOTIFICATION_COMMING, while the classroom, meeting and
		// notice-center processors use ACTION_COME_FROM_MESSAGE_NOTIFICATION.
		intent.setAction(ExtraConfig.BaseReceiverAction.ACTION_NOTIFICATION_COMMING);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setTicker(context.getString(R.string.app_name))
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(genMsgNotificationContent(context))
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.ic_notify)
				.setContentIntent(pendingIntent);
				
		Notification notification = notificationBuilder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Reusing the id replaces the previous notification; for example, the third private
		// message since a clear shows "3" followed by the resource string.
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
		// The passed id is ignored; the fixed id is cancelled and the count restarts at zero.
		notificationManager.cancel(NOTIFICATION_ID);
		msgNum = 0;
	}
	
	private String genMsgNotificationContent(Context context) {
		return ++msgNum + context.getString(R.string.notification_info_plmsg);
	}
}
