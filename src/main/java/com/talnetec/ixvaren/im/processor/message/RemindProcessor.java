/*
 * Alerts the user to a pushed reminder with sound and vibration, then opens RemindMessageActivity
 * with the decoded reminder. No job is queued.
 */
package com.talnetec.ixvaren.im.processor.message;

import android.content.Context;
import android.content.Intent;

import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.im.processor.MessageProcessor;
import com.talnetec.ixvaren.model.RemindMessage;
import com.talnetec.ixvaren.ui.message.remind.RemindMessageActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RemindProcessor extends MessageProcessor {

	private static final String TYPE_REMIND = "remind";

	public RemindProcessor(Context context) {
		super(context);
	}

	@Override
	protected void initNeedProcessMessageTypeList() {
		needProcessMessageTypeList.add(TYPE_REMIND);
	}

	@Override
	public void processPushedMessage(String type, JSONObject jObj,
			boolean shouldPlayVoice, boolean necessary) throws JSONException {
		// Sound and vibration come first, so they happen even if decoding or starting the activity
		// fails afterwards.
		MessageNotificationManager.getInstance().playNotificationVoice();
		MessageNotificationManager.getInstance().vibrate();

		RemindMessage remindMessage = gson.fromJson(jObj.toString(),
				RemindMessage.class);
		Intent intent = new Intent(context, RemindMessageActivity.class);
		// Passing an object as an extra requires RemindMessage to be Serializable or Parcelable.
		intent.putExtra("remind_message", remindMessage);
		// Android requires this flag to start an activity from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
