/*
 * Turns pushed classroom payloads into a list of ClassroomMessage objects tagged with a classroom
 * id, then queues them as a job on the classroom job manager. Subscribe and unsubscribe pushes are
 * accepted but not acted on.
 */
package com.talnetec.ixvaren.im.processor.message;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.im.job.ProcessPushedClassroomMsgJob;
import com.talnetec.ixvaren.im.processor.MessageProcessor;
import com.talnetec.ixvaren.model.ClassroomMessage;
import com.talnetec.ixvaren.model.Serving;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassroomMessageProcessor extends MessageProcessor {
	public static final String TYPE_SUBSCRIBE_CLASSROOM = "subscribe_course";
	public static final String TYPE_UNSUBSCRIBE_CLASSROOM = "unsubscribe_course";
	public static final String TYPE_UPDATE_CLASSROOM = "update_course";
	public static final String TYPE_CLASSROOM_MSG = "course_message";

	public ClassroomMessageProcessor(Context context) {
		super(context);
	}

	@Override
	protected void initNeedProcessMessageTypeList() {
		needProcessMessageTypeList.add(TYPE_CLASSROOM_MSG);
		needProcessMessageTypeList.add(TYPE_SUBSCRIBE_CLASSROOM);
		needProcessMessageTypeList.add(TYPE_UNSUBSCRIBE_CLASSROOM);
		needProcessMessageTypeList.add(TYPE_UPDATE_CLASSROOM);
	}

	@Override
	public void processPushedMessage(String type, JSONObject jObj,
			boolean shouldPlayVoice, boolean necessary) throws JSONException {
		// These two types are accepted by the list yet deliberately fall through with no action.
		if (type.equals(TYPE_SUBSCRIBE_CLASSROOM)
				|| type.equals(TYPE_UNSUBSCRIBE_CLASSROOM)) {

		} else {// 其他类型的私信，直接丢给另一个专门的类去处理
			// Zero means no id was found; later steps treat zero as "keep the id already on each
			// message".
			int classroomId = 0;
			if (jObj.has("service_id")) {
				classroomId = jObj.getInt("service_id");
			}

			List<ClassroomMessage> cmList = null;

			if (jObj.has("service_message")) {
				ClassroomMessage sm = gson.fromJson(jObj
						.getString("service_message"), ClassroomMessage.class);
				// A full "service" object overrides service_id. For example, service_id 7 with a
				// service of id 9 yields 9.
				if (jObj.has("service")) {
					Serving serving = gson.fromJson(jObj.getString("service"),
							Serving.class);
					classroomId = serving.getId();
				}

				if (sm != null) {
					// With classroomId 0 the message keeps the serving id it was decoded with;
					// otherwise the payload id replaces it.
					sm.setServingId(classroomId == 0 ? sm.getServingId()
							: classroomId);
					cmList = new ArrayList<ClassroomMessage>();
					cmList.add(sm);
				}
			}
			// If both keys are present, this list replaces the single-message list built above.
			if (jObj.has("content")) {
				cmList = gson.fromJson(jObj.getString("content"),
						new TypeToken<List<ClassroomMessage>>() {
						}.getType());
				if (cmList != null) {
					for (ClassroomMessage sm : cmList) {
						sm.setServingId(classroomId == 0 ? sm.getServingId()
								: classroomId);
					}
				}
			}

			// The job is queued even when cmList is still null, for example when neither
			// "service_message" nor "content" was sent.
			ProcessPushedClassroomMsgJob job = new ProcessPushedClassroomMsgJob(
					type, shouldPlayVoice, necessary);
			job.setClassroomId(classroomId);
			job.setCmList(cmList);
			JobManagerHolder.getInstance()
					.getProcessPushedClassroomMsgJobManager().addJob(job);
		}
	}

}
