/*
 * Queues pushed personal letters, and requests to withdraw them, on the personal-letter job
 * manager. Letters whose terminal is the phone value are skipped, and any other type is ignored.
 */
package com.talnetec.ixvaren.im.processor.message;

import android.content.Context;

import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.im.job.ProcessPushedPersonalLetterJob;
import com.talnetec.ixvaren.im.processor.MessageProcessor;
import com.talnetec.ixvaren.model.PersonalLetter;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalLetterProcessor extends MessageProcessor {
	// 私信分为私信和撤回私信两种类型
	private static final String TYPE_MSG = "message";
	private static final String TYPE_WITHDRAW_MSG = "withdraw_message";

	public PersonalLetterProcessor(Context context) {
		super(context);
	}

	@Override
	protected void initNeedProcessMessageTypeList() {
		needProcessMessageTypeList.add(TYPE_MSG);
		needProcessMessageTypeList.add(TYPE_WITHDRAW_MSG);

	}

	@Override
	public void processPushedMessage(String type, JSONObject jObj,
			boolean shouldPlayVoice, boolean necessary) throws JSONException {
		// The literal matches TYPE_MSG, so the two must be kept equal.
		if (type.equals("message")) {
			PersonalLetter pl = new PersonalLetter(jObj, true);
			// Letters marked with the phone terminal are dropped here and never reach the job
			// manager.
			if (pl.getTerminal() == PersonalLetter.TERMINAL_PHONE) {
				return;
			}

			// 添加到私信处理的JobManager
			ProcessPushedPersonalLetterJob job = new ProcessPushedPersonalLetterJob(
					pl, type, shouldPlayVoice, necessary);
			JobManagerHolder.getInstance()
					.getProcessPushedPersonalLetterJobManager().addJob(job);
		} else if (type.equals("withdraw_message")) {
			// A withdrawal carries only ids. getLong throws JSONException if either key is
			// missing, so no job is queued then.
			ProcessPushedPersonalLetterJob job = new ProcessPushedPersonalLetterJob(
					jObj.getLong("withdraw_messageId"),
					jObj.getLong("withdraw_listId"), type, shouldPlayVoice,
					necessary);
			JobManagerHolder.getInstance()
					.getProcessPushedPersonalLetterJobManager().addJob(job);
		}
	}
}
