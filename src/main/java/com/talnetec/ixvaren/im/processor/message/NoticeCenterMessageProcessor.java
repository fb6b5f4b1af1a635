/*
 * Wraps a pushed notice-center payload in a NoticeCenterMessage and queues it as a job. This
 * happens only when the app's resources turn the feature on.
 */
package com.talnetec.ixvaren.im.processor.message;

import android.content.Context;

import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.im.job.ProcessPushedNoticeCenterMessageJob;
import com.talnetec.ixvaren.im.processor.MessageProcessor;
import com.talnetec.ixvaren.model.NoticeCenterMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeCenterMessageProcessor extends MessageProcessor {

	private static final String TYPE_NOTICE_CENTER = "notice_center";

	public NoticeCenterMessageProcessor(Context context) {
		super(context);
	}

	@Override
	protected void initNeedProcessMessageTypeList() {
		needProcessMessageTypeList.add(TYPE_NOTICE_CENTER);
	}

	@Override
	public void processPushedMessage(String type, JSONObject jObj,
			boolean shouldPlayVoice, boolean necessary) throws JSONException {
		// The flag is read from resources on every push. When it is false, the message is dropped
		// before any parsing.
		if (!context.getResources().getBoolean(R.bool.is_support_notice_center)) {
			return;
		}

		// The constructor receives the whole payload, not a nested object.
		NoticeCenterMessage ncm = new NoticeCenterMessage(jObj);

		ProcessPushedNoticeCenterMessageJob job = new ProcessPushedNoticeCenterMessageJob(
				ncm, type, shouldPlayVoice, necessary);
		JobManagerHolder.getInstance()
				.getProcessPushedNoticeCenterMessageJobManager().addJob(job);
	}

}
