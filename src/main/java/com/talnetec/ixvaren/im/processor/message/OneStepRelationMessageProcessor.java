/*
 * Wraps the nested "message" object of a pushed one-step-relation payload in a
 * OneStepRelationMessage and queues it with the push's type and flags on its job manager.
 */
package com.talnetec.ixvaren.im.processor.message;

import android.content.Context;

import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.im.job.ProcessPushedOneStepRelationMessageJob;
import com.talnetec.ixvaren.im.processor.MessageProcessor;
import com.talnetec.ixvaren.model.OneStepRelationMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class OneStepRelationMessageProcessor extends MessageProcessor {

	private final static String TYPE_MSG = "one_step_message";

	public OneStepRelationMessageProcessor(Context context) {
		super(context);
	}

	@Override
	protected void initNeedProcessMessageTypeList() {
		needProcessMessageTypeList.add(TYPE_MSG);
	}

	@Override
	public void processPushedMessage(String type, JSONObject jObj,
			boolean shouldPlayVoice, boolean necessary) throws JSONException {
		// getJSONObject throws JSONException when "message" is absent or not an object, and no job
		// is queued then.
		OneStepRelationMessage osrm = new OneStepRelationMessage(
				jObj.getJSONObject("message"), true);
		JobManagerHolder
				.getInstance()
				.getProcessPushedOneStepRelationMsgJobManager()
				.addJob(
						new ProcessPushedOneStepRelationMessageJob(osrm, type,
								shouldPlayVoice, necessary));
	}
}
