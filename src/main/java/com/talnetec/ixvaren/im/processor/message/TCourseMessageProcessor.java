/*
 * Turns pushed teaching-course messages into TCourseMessage objects and hands accepted ones to a
 * dedicated job queue. The Gson instance has a custom deserializer for the type-data field.
 * processPushedMessage parses the body, filters by subtype, then enqueues a
 * ProcessPushedTCourseMsgJob carrying the notification flags.
 */
package com.talnetec.ixvaren.im.processor.message;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.im.job.ProcessPushedTCourseMsgJob;
import com.talnetec.ixvaren.im.processor.MessageProcessor;
import com.talnetec.ixvaren.ui.teaching.model.TCourseMessage;
import com.talnetec.ixvaren.ui.teaching.model.gson.TCourseMessageTypeDataDeserializer;
import com.talnetec.ixvaren.ui.teaching.model.typedata.TCourseMessageTypeData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: TCourseMessageProcessor
 * @Description: 教学通知类消息处理器。
 */
public class TCourseMessageProcessor extends MessageProcessor {
	private static final String TYPE_MSG = "t_course_message";
	
	private Gson gson = new GsonBuilder()
			.registerTypeAdapter(TCourseMessageTypeData.class, new TCourseMessageTypeDataDeserializer())
			.create();
	
	public TCourseMessageProcessor(Context context) {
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
	public void processPushedMessage(String messageType, JSONObject messageBody,
	        boolean showNotification, boolean playVoice) throws JSONException {
		
		// The body is reparsed with the custom Gson so that TCourseMessageTypeData fields go
		// through TCourseMessageTypeDataDeserializer; processTypeData then runs on the result
		// before its type is checked.
		TCourseMessage message = this.gson.fromJson(messageBody.toString(), TCourseMessage.class);
		message.processTypeData();
		
		// Messages whose subtype is not in MESSAGE_TYPE_LIST are dropped silently, with no job and
		// no notification.
		if (!TCourseMessage.MESSAGE_TYPE_LIST.contains(message.getType())) {
			return;
		}
		
		JobManagerHolder.getInstance().getProcessPushedTCourseMsgJobManager().addJob(
				new ProcessPushedTCourseMsgJob(message, messageType, showNotification, playVoice));
		
	}

}
