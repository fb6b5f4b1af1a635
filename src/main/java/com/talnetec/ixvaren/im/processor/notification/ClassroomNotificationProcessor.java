/*
 * Shows or suppresses system notifications for new classroom messages. showNotification takes a
 * list of ClassroomMessage and checks whether that classroom's screen is open and in the
 * foreground; if so it only plays a sound or vibrates. Otherwise it posts or replaces one
 * notification under a fixed id, whose text counts the messages since the last clear. msgNum is
 * shared between showNotification and clearNotificaton.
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
import com.talnetec.ixvaren.model.ClassroomMessage;
import com.talnetec.ixvaren.ui.ExtraConfig;
import com.talnetec.ixvaren.ui.MainActivity;

import java.util.List;

/**
 * @ClassName: ClassroomNotificationProcessor
 * @Description: 显示班级消息通知的处理器
 */
public class ClassroomNotificationProcessor extends
        MessageNotificationProcessor {

	/**
	 * A fixed id means each new message replaces the previous notification instead of adding
	 * another.
	 */
	private final static int NOTIFICATION_ID = 99999988;
	/**
	 * Counts notifications built since the last clear; it is incremented just before each one is
	 * built.
	 */
	private int msgNum;
	
	public ClassroomNotificationProcessor(NotificationManager notificationManager) {
		super(notificationManager);
	}

	/* (non-Javadoc)
	 * @see com.talnetec.ixvaren.im.processor.MessageNotificationProcessor#showNotification(android.content.Context, java.lang.Object, boolean, boolean)
	 */
	@Override
	public void showNotification(Context context, Object extraData,
            boolean showNotification, boolean playVoice) {
		IMRelatedActivityStatus classroomStatus = IMRelatedActivityStatusManager.getInstance()
				.getClassroomStatus();
		
		DeviceStatusManager deviceStatusManager = DeviceStatusManager.getInstance(context);

		@SuppressWarnings("unchecked")
        List<ClassroomMessage> messageList = (List<ClassroomMessage>) extraData;
		// Null or empty lists are ignored; otherwise only the first message decides which
		// classroom is checked.
		if (messageList == null || messageList.size() == 0) {
			return;
		}
		int classroomId = messageList.get(0).getServingId();
		
		// The open screen's group id is a String, so the numeric classroom id is turned into text
		// before comparing.
		if (classroomStatus.isOpen()
				&& classroomStatus.getCurGroupId().equals(classroomId + "") 
				&& classroomStatus.isInForeground()) {
			// With the screen off the open chat cannot be seen, so a sound is played; with it on,
			// the device only vibrates.
			if (deviceStatusManager.isScreenOff()) {
				MessageNotificationManager.getInstance().playNotificationVoice();
			} else {
				MessageNotificationManager.getInstance().vibrate();
			}
			return;
		}
		// When the notification itself is suppressed, msgNum is left unchanged and only the
		// optional sound plays.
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
				.setContentText(genMsgNotificationContent(context))
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.ic_notify)
				.setContentIntent(pendingIntent);
				
		Notification notification = notificationBuilder.build();
		// Auto-cancel removes the notification when it is tapped, but that does not reset msgNum;
		// only clearNotificaton does.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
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
		// The argument is not used; the fixed id is cancelled each time.
		notificationManager.cancel(NOTIFICATION_ID);
		msgNum = 0;
	}
	
	private String genMsgNotificationContent(Context context) {
		// The count is incremented before use, so the second message since a clear shows "2"
		// followed by the resource string.
		return ++msgNum + context.getString(R.string.notification_info_classroom_msg);
	}

}
