/*
 * Shows or suppresses notifications for meeting messages and meeting invitations. showNotification
 * receives a map with a "type" string and a Meeting under "data". If that meeting's screen is open
 * in the foreground, it only sounds or vibrates. Otherwise it posts under one of two fixed ids,
 * one for invitations and one for ordinary messages. Ordinary messages keep a running count in
 * msgNum, which clearNotificaton resets.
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
import com.talnetec.ixvaren.model.Meeting;
import com.talnetec.ixvaren.ui.ExtraConfig;
import com.talnetec.ixvaren.ui.MainActivity;

import java.util.Map;

/**
 * 处理与会议相关的通知
 * 
 */
public class MeetingNotificationProcessor extends
		MessageNotificationProcessor {
	public final static int NOTIFICATION_ID = 99999987;
	/**
	 * Invitations use their own id, so they neither replace nor are replaced by the counted
	 * message notification.
	 */
	public final static int SUBSCRIBE_NOTIFICATION_ID = 99999986;
	
	private int msgNum;
	
	public MeetingNotificationProcessor(NotificationManager notificationManager) {
		super(notificationManager);
		msgNum = 0;
	}

	/* (non-Javadoc)
	 * @see com.talnetec.ixvaren.im.processor.MessageNotificationProcessor#showNotification(android.content.Context, java.lang.Object, boolean, boolean)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void showNotification(Context context, Object extraData,
			boolean showNotification, boolean playVoice) {
		IMRelatedActivityStatus meetingStatus = IMRelatedActivityStatusManager.getInstance()
				.getMeetingStatus();
		
		DeviceStatusManager deviceStatusManager = DeviceStatusManager.getInstance(context);

		if (extraData == null) {
			return;
		}
		// The map must hold a String under "type" and a Meeting under "data"; the lines below
		// dereference both without checking.
		Map<String, Object> data = (Map<String, Object>) extraData;
		String type = (String) data.get("type");
		Meeting meeting = (Meeting) data.get("data");
		// Only the exact type invited_meeting selects the invitation text and id; every other type
		// is treated as an ordinary meeting message.
		boolean isSubscribeMeeting = type.equals("invited_meeting");
		int meetingId = meeting.getId();
		// The meeting id is turned into text to match the open screen's String group id; with the
		// screen off a sound is played, otherwise the device vibrates.
		if (meetingStatus.isOpen()  
				&& meetingStatus.getCurGroupId().equals(meetingId + "") 
				&& meetingStatus.isInForeground()) {
			
			if (deviceStatusManager.isScreenOff()) {
				MessageNotificationManager.getInstance().playNotificationVoice();
			} else {
				MessageNotificationManager.getInstance().vibrate();
			}
			return;
		}
		// Suppressed notifications leave msgNum untouched; only the optional sound plays.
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
				.setContentText(isSubscribeMeeting ? genInvitedNotificationContent(context, meeting) :
									genMsgNotificationContent(context))
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.ic_notify)
				.setContentIntent(pendingIntent);
				
		Notification notification = notificationBuilder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		int notificationId = isSubscribeMeeting ? SUBSCRIBE_NOTIFICATION_ID :
												  NOTIFICATION_ID;
		notificationManager.notify(notificationId, notification);
		if (playVoice) {
			MessageNotificationManager.getInstance().playNotificationVoice();
		}
	}

	/* (non-Javadoc)
	 * @see com.talnetec.ixvaren.im.processor.MessageNotificationProcessor#clearNotificaton(int)
	 */
	@Override
	public void clearNotificaton(int notificationId) {
		// Only the ordinary-message id is cancelled and the argument is ignored, so an invitation
		// notification stays shown.
		notificationManager.cancel(NOTIFICATION_ID);
		msgNum = 0;
	}
	
	private String genMsgNotificationContent(Context context) {
		return ++msgNum + context.getString(R.string.notification_info_meeting_msg);
	}
	
	private String genInvitedNotificationContent(Context context, Meeting meeting) {
		// A fixed Chinese prefix followed by the meeting name; msgNum is not touched.
		return "您被邀请参加 " + meeting.getName();
	}
}
