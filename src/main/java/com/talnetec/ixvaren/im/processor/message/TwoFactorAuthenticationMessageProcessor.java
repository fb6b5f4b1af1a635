/*
 * Handles pushed login-authorization messages. The body is parsed into a
 * TwoFactorAuthenticationMessage and dropped if its expiry time has passed. Otherwise the message
 * is announced through a notification event and also shown in TwoFactorAuthenticationActivity.
 */
package com.talnetec.ixvaren.im.processor.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.im.processor.MessageProcessor;
import com.talnetec.ixvaren.model.TwoFactorAuthenticationMessage;
import com.talnetec.ixvaren.ui.TwoFactorAuthenticationActivity;
import com.talnetec.ixvaren.ui.teaching.event.ShowPushedMessageNotificationEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理登录授权推送消息
 */
@SuppressLint("SimpleDateFormat")
public class TwoFactorAuthenticationMessageProcessor extends
		MessageProcessor {
	private static final String TYPE_MSG = "two_factor_authentication";
	/**
	 * The pattern runs from a four-digit year to seconds with no separators; no time zone is set,
	 * so values are read in the device's default zone.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	
	private Gson gson = new GsonBuilder().create();
	
	public TwoFactorAuthenticationMessageProcessor(Context context) {
		super(context);
	}

	/* (non-Javadoc)
	 * @see com.talnetec.ixvaren.im.processor.MessageProcessor#initNeedProcessMessageTypeList()
	 */
	@Override
	protected void initNeedProcessMessageTypeList() {
		needProcessMessageTypeList.add(TYPE_MSG);
	}

	/* (non-Javadoc)
	 * @see com.talnetec.ixvaren.im.processor.MessageProcessor#processPushedMessage(java.lang.String, org.json.JSONObject, boolean, boolean)
	 */
	@Override
	public void processPushedMessage(String messageType,
			JSONObject messageBody, boolean showNotification, boolean playVoice)
			throws JSONException {
		TwoFactorAuthenticationMessage msg = this.gson.fromJson(messageBody.toString(), TwoFactorAuthenticationMessage.class);
		
		try {
			// An expiry string that does not match the pattern raises ParseException, which is
			// caught below, so the message is dropped with no notification and no screen.
			Date expireTime = sdf.parse(msg.getExpireTime());
			// Only a strictly earlier instant counts as expired; an expiry equal to the current
			// millisecond is still shown.
			boolean isExpired = expireTime.getTime() < System.currentTimeMillis();
			if (isExpired) {
				return;
			}
			
			// 在通知中心提示
			EventBus.getDefault().post(new ShowPushedMessageNotificationEvent(
					MessageNotificationManager.NotificationType.TFAM,
					msg, showNotification, playVoice));
			
			// 显示登录认证Activity
			Intent intent = new Intent(this.context, TwoFactorAuthenticationActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an Activity,
			// and starting an activity from a non-Activity context requires a new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The message travels as an Intent extra, so TwoFactorAuthenticationMessage must be
			// Serializable or Parcelable, and the receiving activity must read this exact key
			// spelling.
			intent.putExtra("tow_factor_authentication_msg", msg);
			this.context.startActivity(intent);
			
		} catch (ParseException e) {
			return;
		}
	}

}
