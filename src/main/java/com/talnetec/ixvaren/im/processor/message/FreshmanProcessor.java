/*
 * Decodes a pushed freshman node-status change and posts it as an event on the default EventBus,
 * so any subscribers can react. No job or notification is created.
 */
package com.talnetec.ixvaren.im.processor.message;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.im.event.OnUpdateFreshmanNodeStatusEvent;
import com.talnetec.ixvaren.im.processor.MessageProcessor;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class FreshmanProcessor extends MessageProcessor {

	public static final String TYPE_FRESHMAN_UPDATE_NODE_STATUS = "freshman_update_node_status";

	public FreshmanProcessor(Context context) {
		super(context);
	}

	@Override
	protected void initNeedProcessMessageTypeList() {
		needProcessMessageTypeList.add(TYPE_FRESHMAN_UPDATE_NODE_STATUS);
	}

	@Override
	public void processPushedMessage(String type, JSONObject jObj,
			boolean shouldPlayVoice, boolean necessary) throws JSONException {
		// The whole payload is decoded, not one nested key, so the node fields sit at the top
		// level of the pushed JSON. Missing keys leave zero or null values.
		PushedFreshmanNodeInfo nodeInfo = gson.fromJson(jObj.toString(),
				PushedFreshmanNodeInfo.class);
		// Posting on the default bus delivers to subscribers registered there; with none
		// registered, the event is dropped.
		EventBus.getDefault().post(new OnUpdateFreshmanNodeStatusEvent(nodeInfo));
	}

	/**
	 * Gson target for the payload. The annotations map the snake_case keys, for example "node_id"
	 * to nodeId.
	 */
	public static class PushedFreshmanNodeInfo {

		@SerializedName("node_id")
		private int nodeId;
		@SerializedName("node_status")
		private int nodeStatus;
		@SerializedName("node_name")
		private String nodeName;
		/**
		 * Without an annotation, this field and mtime are read from keys with exactly their own
		 * names.
		 */
		private String message;
		@SerializedName("from_uid")
		private int fromUid;
		/**
		 * The JSON key "from_face" fills this field, whose name differs from the key.
		 */
		@SerializedName("from_face")
		private String fromUface;
		@SerializedName("from_uname")
		private String fromUname;
		/**
		 * A long, so large timestamp values fit without overflow.
		 */
		private long mtime;

		public int getNodeId() {
			return nodeId;
		}

		public void setNodeId(int nodeId) {
			this.nodeId = nodeId;
		}

		public int getNodeStatus() {
			return nodeStatus;
		}

		public void setNodeStatus(int nodeStatus) {
			this.nodeStatus = nodeStatus;
		}

		public String getNodeName() {
			return nodeName;
		}

		public void setNodeName(String nodeName) {
			this.nodeName = nodeName;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public int getFromUid() {
			return fromUid;
		}

		public void setFromUid(int fromUid) {
			this.fromUid = fromUid;
		}

		public String getFromUface() {
			return fromUface;
		}

		public void setFromUface(String fromUface) {
			this.fromUface = fromUface;
		}

		public String getFromUname() {
			return fromUname;
		}

		public void setFromUname(String fromUname) {
			this.fromUname = fromUname;
		}

		public long getMtime() {
			return mtime;
		}

		public void setMtime(long mtime) {
			this.mtime = mtime;
		}
	}

}
