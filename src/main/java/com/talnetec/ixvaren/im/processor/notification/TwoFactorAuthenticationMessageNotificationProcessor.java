/*
 * Shows a notification for a two-factor authentication message that opens
 * TwoFactorAuthenticationActivity with the message attached as an extra. There is no open-page
 * check and no counter: the text is the message's own text. canShow and playVoice gate the
 * notification and the sound. clearNotificaton only cancels the fixed id.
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
import com.talnetec.ixvaren.model.TwoFactorAuthenticationMessage;
import com.talnetec.ixvaren.ui.TwoFactorAuthenticationActivity;
import com.talnetec.ixvaren.ui.ExtraConfig;

/**
 * 二次验证消息的通知处理器
 */
public class TwoFactorAuthenticationMessageNotificationProcessor extends
		MessageNotificationProcessor {
	/**
	 * A fixed id, so a newer message's notification replaces the one already shown.
	 */
	private static final int NOTIFICATION_ID = 99999527;

	public TwoFactorAuthenticationMessageNotificationProcessor(
			NotificationManager nm) {
		super(nm);
	}

	@Override
	public void showNotification(Context c, Object message, boolean canShow,
			boolean playVoice) {
		// canShow is tested before the type check, so the sound can play even when the message
		// turns out to be of another type.
		if (!canShow) {
			if (playVoice)
				MessageNotificationManager.getInstance()
						.playNotificationVoice();
			return;
		}

		// When canShow is true, an unexpected type returns without a notification or a sound.
		if (!(message instanceof TwoFactorAuthenticationMessage)) {
			return;
		}

		TwoFactorAuthenticationMessage twoFactorAuthenticationMessage = (TwoFactorAuthenticationMessage) message;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				App.getAppContext());
		Intent notifyIntent = new Intent(c, TwoFactorAuthenticationActivity.class);
		// The whole message object travels in the intent under this key for the activity to read.
		notifyIntent.putExtra("tow_factor_authentication_msg",
				twoFactorAuthenticationMessage);
		notifyIntent
				.setAction(ExtraConfig.BaseReceiverAction.ACTION_COME_FROM_MESSAGE_NOTIFICATION);

		// FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent, so tapping opens
		// the activity with the newest message rather than an earlier one.
		PendingIntent pendingIntent = PendingIntent.getActivity(c, 0,
				notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The body is the message's own text instead of a count.
		builder.setTicker(c.getString(R.string.app_name))
				.setContentTitle(c.getString(R.string.app_name))
				.setContentText(twoFactorAuthenticationMessage.getMessage())
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.ic_notify)
				.setContentIntent(pendingIntent);
		Notification notification = builder.build();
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
		// There is no count to reset, so cancelling the notification is all that clearing does.
		notificationManager.cancel(NOTIFICATION_ID);
	}

}
