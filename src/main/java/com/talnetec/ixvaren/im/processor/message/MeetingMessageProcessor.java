/*
 * Handles every accepted meeting push the same way: it gathers a meeting id, a list of
 * MeetingMessage objects and a join state from the payload. It then queues them as one job on the
 * meeting job manager. The pushed type is passed on so the job can tell the cases apart.
 */
package com.talnetec.ixvaren.im.processor.message;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.im.job.ProcessPushedMeetingMsgJob;
import com.talnetec.ixvaren.im.processor.MessageProcessor;
import com.talnetec.ixvaren.model.Meeting;
import com.talnetec.ixvaren.model.MeetingMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingMessageProcessor extends MessageProcessor {
	public static final String TYPE_MEETING_MSG = "meeting_message";
	public static final String TYPE_INVITED_MEETING = "invited_meeting";
	public static final String TYPE_JOIN_OR_UNJOIN_MEETING = "join_in_out";
	public static final String TYPE_DELETE_MEEGING = "delete_meeting";
	public static final String TYPE_UPDATE_MEETING = "update_meeting";

	public MeetingMessageProcessor(Context context) {
		super(context);
	}

	@Override
	protected void initNeedProcessMessageTypeList() {
		needProcessMessageTypeList.add(TYPE_MEETING_MSG);
		needProcessMessageTypeList.add(TYPE_INVITED_MEETING);
		needProcessMessageTypeList.add(TYPE_JOIN_OR_UNJOIN_MEETING);
		needProcessMessageTypeList.add(TYPE_DELETE_MEEGING);
		needProcessMessageTypeList.add(TYPE_UPDATE_MEETING);
	}

	@Override
	public void processPushedMessage(String type, JSONObject jObj,
			boolean shouldPlayVoice, boolean necessary) throws JSONException {
		// Zero stands for "no id", so each message keeps its own serving id below.
		int meetingId = 0;
		if (jObj.has("service_id")) {
			meetingId = jObj.getInt("service_id");
		}

		List<MeetingMessage> mmList = null;

		if (jObj.has("service_message")) {
			MeetingMessage sm = gson.fromJson(
					jObj.getString("service_message"), MeetingMessage.class);
			// A full "service" object overrides service_id; for example, service_id 3 with a
			// meeting of id 5 yields 5.
			if (jObj.has("service")) {
				Meeting meeting = gson.fromJson(jObj.getString("service"),
						Meeting.class);
				meetingId = meeting.getId();
			}

			if (sm != null) {
				// Meeting messages reuse the serving id field to carry the meeting id.
				sm.setServingId(meetingId == 0 ? sm.getServingId() : meetingId);
				mmList = new ArrayList<MeetingMessage>();
				mmList.add(sm);
			}
		}
		// When present, this list replaces any single-message list built from "service_message".
		if (jObj.has("content")) {
			mmList = gson.fromJson(jObj.getString("content"),
					new TypeToken<List<MeetingMessage>>() {
					}.getType());
			if (mmList != null) {
				for (MeetingMessage sm : mmList) {
					sm.setServingId(meetingId == 0 ? sm.getServingId()
							: meetingId);
				}
			}
		}

		// Defaults to 0 when the payload has no "is_join_in".
		int joinState = 0;
		if (jObj.has("is_join_in")) {
			joinState = jObj.getInt("is_join_in");
		}

		// The job is queued even if mmList is null, which happens when neither message key is
		// present.
		ProcessPushedMeetingMsgJob job = new ProcessPushedMeetingMsgJob(type,
				shouldPlayVoice, necessary);
		job.setMeetingId(meetingId);
		job.setMmList(mmList);
		job.setJoinState(joinState);
		JobManagerHolder.getInstance().getProcessPushedMeetingMsgJobManager()
				.addJob(job);
	}

}
