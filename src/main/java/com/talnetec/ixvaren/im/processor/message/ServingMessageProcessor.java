/*
 * Handles pushed serving events in three ways. Unsubscribes are ignored. Deletions become a job
 * holding a serving id and a message id. Every other accepted type becomes a job holding a list of
 * ServingMessage objects tagged with a serving id, queued on the serving job manager.
 */
package com.talnetec.ixvaren.im.processor.message;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.im.job.ProcessPushedServingMsgJob;
import com.talnetec.ixvaren.im.processor.MessageProcessor;
import com.talnetec.ixvaren.model.Serving;
import com.talnetec.ixvaren.model.ServingMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServingMessageProcessor extends MessageProcessor {
	public static final String TYPE_SUBSCRIBE_SERVING = "subscribe_service";
	public static final String TYPE_UNSUBSCRIBE_SERVING = "unsubscribe_service";
	public static final String TYPE_UPDATE_SERVING = "update_service";
	public static final String TYPE_SERVING_MSG = "service_message";
	public static final String TYPE_SERVING_MSG_DELETED = "service_message_deleted";

	public ServingMessageProcessor(Context context) {
		super(context);
	}

	@Override
	protected void initNeedProcessMessageTypeList() {
		needProcessMessageTypeList.add(TYPE_SERVING_MSG);
		needProcessMessageTypeList.add(TYPE_SUBSCRIBE_SERVING);
		needProcessMessageTypeList.add(TYPE_UNSUBSCRIBE_SERVING);
		needProcessMessageTypeList.add(TYPE_UPDATE_SERVING);
		needProcessMessageTypeList.add(TYPE_SERVING_MSG_DELETED);
	}

	@Override
	public void processPushedMessage(String type, JSONObject jObj,
			boolean shouldPlayVoice, boolean necessary) throws JSONException {
		// Unsubscribe pushes are accepted but take no action.
		if (type.equals(TYPE_UNSUBSCRIBE_SERVING)) {

		}
		// 服务消息被删除
		else if (type.equals(TYPE_SERVING_MSG_DELETED)) {
			// The deletion path reads both ids with zero as the default for a missing key.
			int servingId = 0;
			if (jObj.has("service_id")) {
				servingId = jObj.getInt("service_id");
			}

			int servingMsgId = 0;
			if (jObj.has("service_message_id")) {
				servingMsgId = jObj.getInt("service_message_id");
			}

			// A missing or zero value in either id drops the push. For example, service_id 4 with
			// no service_message_id queues nothing.
			if (servingId == 0 || servingMsgId == 0) {
				return;
			}
			// 移除服务消息
			ProcessPushedServingMsgJob job = new ProcessPushedServingMsgJob(
					type, shouldPlayVoice, necessary);
			job.setServingId(servingId);
			job.setServingMsgId(servingMsgId);
			JobManagerHolder.getInstance()
					.getProcessPushedServingMsgJobManager().addJob(job);
		} else {// 其他类型的私信，直接丢给另一个专门的类去处理
			// Reached by subscribe, update and message pushes alike.
			int servingId = 0;
			if (jObj.has("service_id")) {
				servingId = jObj.getInt("service_id");
			}

			List<ServingMessage> smList = null;

			if (jObj.has("service_message")) {
				ServingMessage sm = gson.fromJson(
						jObj.getString("service_message"), ServingMessage.class);
				// A full "service" object overrides service_id; service_id 2 with a serving of id
				// 6 yields 6.
				if (jObj.has("service")) {
					Serving serving = gson.fromJson(jObj.getString("service"),
							Serving.class);
					servingId = serving.getId();
				}

				if (sm != null) {
					// A servingId of 0 keeps the id the message was decoded with.
					sm.setServingId(servingId == 0 ? sm.getServingId()
							: servingId);
					smList = new ArrayList<ServingMessage>();
					smList.add(sm);
				}
			}
			// When present, this list replaces any single-message list built from
			// "service_message".
			if (jObj.has("content")) {
				smList = gson.fromJson(jObj.getString("content"),
						new TypeToken<List<ServingMessage>>() {
						}.getType());
				if (smList != null) {
					for (ServingMessage sm : smList) {
						sm.setServingId(servingId == 0 ? sm.getServingId()
								: servingId);
					}
				}
			}

			// Queued even when smList is null, for example a subscribe push carrying neither
			// message key.
			ProcessPushedServingMsgJob job = new ProcessPushedServingMsgJob(
					type, shouldPlayVoice, necessary);
			job.setServingId(servingId);
			job.setSmList(smList);
			JobManagerHolder.getInstance()
					.getProcessPushedServingMsgJobManager().addJob(job);
		}
	}

}
