/*
 * One message in a one-step relation conversation. It is filled either by Gson through its
 * serialized names or by the JSONObject constructor. That constructor also decodes the "type_data"
 * array into pictures, files, a shared source, a voice clip, a cloud file or a workflow card. A
 * workflow entry sets cardType to "wf" and, depending on type, builds an approval card or an
 * approval-status notice whose display text replaces content. Card id and status accessors go
 * through the approval object and return "0" without it. Messages match by server id or, while
 * local, by cacheMessageId.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.android.utils.gson.BooleanSerializer;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;
import com.talnetec.ixvaren.util.audio.ZYAudio;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneStepRelationMessage extends BaseModel implements
		Comparator<OneStepRelationMessage> {
	private static final long serialVersionUID = 1L;
	/**
	 * TYPE_COMMON and TYPE_TIP decide how a workflow entry is decoded: as an approval card or as a
	 * status notice.
	 */
	public static final int TYPE_COMMON = 1;
	public static final int TYPE_TIP = 2;
	private String content;
	/**
	 * Gson accepts either "id" or "message_id" for this field.
	 */
	@SerializedName(alternate = "message_id", value = "id")
	private long messageId;
	@SerializedName("one_step_relation_id")
	private String relationId;
	/**
	 * Gson stores "ctime" as given, while setMtime passes its value through
	 * DatetimeUtil.processTimeToPhpTime first.
	 */
	@SerializedName("ctime")
	private long mtime;
	@SerializedName("from_uid")
	private int fromUid;
	@SerializedName("from_uname")
	private String fromUname;
	@SerializedName("from_face")
	private String fromFace;
	private int type;
	@SerializedName("attach_pics")
	private ArrayList<AttachPic> attachPictures = new ArrayList<AttachPic>();
	@SerializedName("attach_files")
	private ArrayList<AttachFile> attachFiles = new ArrayList<AttachFile>();
	/**
	 * Set by the JSON constructor to the full input text, or through setRealJsonString.
	 */
	private String jsonString;
	@Expose
	private SharedSource sharedSource;
	@Expose
	private CloudNode cloudFile;
	@SerializedName("audio")
	private ZYAudio audio;
	private int sendStatus;

	/**
	 * Matches the literal "wf" that the constructor assigns for workflow entries.
	 */
	public static final String CARD_TYPE_WORKFLOW = "wf";
	public static final String CARD_TYPE_DEFAULT = "0";

	private String cardType;
	private PLCardApproval approval;
	private int cacheMessageId;
	private PLCardNotificationApproval notificationApproval;
	private long jobId;
	private int audioReadState;

	public long getJobId() {
		return jobId;
	}

	public void setJobId(long jobId) {
		this.jobId = jobId;
	}

	/**
	 * Returns the approval id as text, or "0" when there is no approval.
	 */
	public String getCardId() {
		if (approval != null)
			return approval.getId() + "";
		return "0";
	}

	/**
	 * Stores the parsed value as the approval id. A non-numeric value throws
	 * NumberFormatException.
	 */
	public void setCardId(String cardId) {
		if (approval != null) {
			approval.setId(Integer.parseInt(cardId));
		}
	}

	public String getCardStatus() {
		if (approval != null)
			return approval.getApproveState() + "";
		return "0";
	}

	/**
	 * Parses the status as an int, so non-numeric text throws NumberFormatException; without an
	 * approval nothing is stored.
	 */
	public void setCardStatus(String cardStatus) {
		if (approval != null) {
			approval.setApproveState(Integer.parseInt(cardStatus));
		}
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public int getCacheMessageId() {
		return cacheMessageId;
	}

	public void setCacheMessageId(int cacheMessageId) {
		this.cacheMessageId = cacheMessageId;
	}

	public int getSendStatus() {
		return sendStatus;
	}

	public void setSendStatus(int sendStatus) {
		this.sendStatus = sendStatus;
	}

	public OneStepRelationMessage() {
	}

	/**
	 * content and from_uid are always read; with isJson false nothing else is set. Any failure,
	 * including a missing key, is rethrown as JSONException carrying only the original message.
	 */
	public OneStepRelationMessage(JSONObject jObj, boolean isJson)
			throws JSONException {
		try {
			this.content = jObj.getString("content");
			this.fromUid = jObj.getInt("from_uid");
			if (isJson) {
				this.messageId = jObj.getInt("id");
				this.relationId = jObj.getString("one_step_relation_id");
				// ctime is optional and mtime stays 0 without it.
				if (jObj.has("ctime")) {
					this.mtime = jObj.getLong("ctime");
				}

				// fromUname must be read before type_data, because a workflow tip builds its
				// content from it.
				this.fromUname = jObj.getString("from_uname");
				this.fromFace = jObj.getString("from_face");
				this.type = jObj.getInt("type");
				String s = jObj.getString("type_data");
				// The value is parsed as a JSON array, and the literal "false" means there are no
				// attachments.
				if (s != null && !s.equals("false")) {
					JSONArray jsonArray = new JSONArray(s);
					JSONObject obj;
					for (int i = 0; i < jsonArray.length(); ++i) {
						obj = jsonArray.getJSONObject(i);
						String dataType = obj.getString("type");
						// Each entry's "type" picks a branch, and unknown types are skipped.
						// Pictures and files accumulate, while a later share, voice, cloud_file or
						// workflow entry replaces an earlier one of the same kind.
						if (dataType.equals("image")) {
							attachPictures.add(new AttachPic(obj));
						} else if (dataType.equals("file")) {
							attachFiles.add(new AttachFile(obj));
						} else if (dataType.equals("share")) {
							obj = obj.getJSONObject("value");
							sharedSource = new SharedSource(
									obj.getInt("relevancy"),
									obj.getInt("reltype"));
						} else if (dataType.equals("voice")) {
							audio = new ZYAudio(obj.getJSONObject("value"));
						} else if (dataType.equals("cloud_file")) {
							// The entry's "data" is JSON text parsed by Gson into a CloudNode,
							// with BooleanSerializer registered for both Boolean and boolean
							// fields.
							BooleanSerializer booleanAdapter = new BooleanSerializer();
							cloudFile = new GsonBuilder()
									.registerTypeAdapter(Boolean.class,
											booleanAdapter)
									.registerTypeAdapter(boolean.class,
											booleanAdapter).create()
									.fromJson(obj.getString("data"),
											CloudNode.class);
						} else if (dataType.equals("workflow")) {
							// Relies on type having been read before the loop. When type is
							// neither common nor tip, only cardType is set and content is kept.
							this.cardType = "wf";
							if (type == TYPE_COMMON) {
								approval = new PLCardApproval(
										obj.getJSONObject("data"));
								content = approval.getDisplayTemplateName();
							} else if (type == TYPE_TIP) { // 卡片审批状态通知信息
								notificationApproval = new PLCardNotificationApproval(
										obj.getJSONObject("data"));
								// approval_status is optional; without it the notice keeps
								// whatever action its own constructor set.
								if (obj.has("approval_status"))
									notificationApproval
											.setApprovalAction(obj.getInt(
													"approval_status"));
								content = notificationApproval
										.genDisplayOnMsgGroupContent(fromUname);
							}
						}
					}
				}

				// Keeps the whole input object, not just the fields decoded above.
				jsonString = jObj.toString();
			}
		} catch (Exception e) {
			throw new JSONException(e.getMessage());
		}
	}

	public ZYAudio getAudio() {
		return audio;
	}

	public void setAudio(ZYAudio audio) {
		this.audio = audio;
	}

	public String getUserface() {
		return fromFace;
	}

	public long getMessageId() {
		return messageId;
	}

	/**
	 * Takes an int and widens it into the long field.
	 */
	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public String getRelationId() {
		return relationId;
	}

	public void setRelationId(String relationId) {
		this.relationId = relationId;
	}

	public CloudNode getCloudFile() {
		return cloudFile;
	}

	public void setCloudFile(CloudNode cloudFile) {
		this.cloudFile = cloudFile;
	}

	public String getFromFace() {
		return fromFace;
	}

	public void setFromFace(String fromFace) {
		this.fromFace = fromFace;
	}

	public int getFromUid() {
		return fromUid;
	}

	public void setFromUid(int fromUid) {
		this.fromUid = fromUid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getMtime() {
		return mtime;
	}

	public void setMtime(long time) {
		this.mtime = DatetimeUtil.processTimeToPhpTime(time);
	}

	public String getFromUname() {
		return fromUname;
	}

	public void setFromUname(String fromUname) {
		this.fromUname = fromUname;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public ArrayList<AttachPic> getAttachPictures() {
		return attachPictures;
	}

	public void setAttachPictures(ArrayList<AttachPic> attachPictures) {
		this.attachPictures = attachPictures;
	}

	public ArrayList<AttachFile> getAttachFiles() {
		return attachFiles;
	}

	public void setAttachFiles(ArrayList<AttachFile> attachFiles) {
		this.attachFiles = attachFiles;
	}

	public SharedSource getSharedSource() {
		return sharedSource;
	}

	public void setSharedSource(SharedSource sharedSource) {
		this.sharedSource = sharedSource;
	}

	public String getRealJsonString() {
		return this.jsonString;
	}

	public void setRealJsonString(String json) {
		this.jsonString = json;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;

		if (o instanceof OneStepRelationMessage) {
			OneStepRelationMessage m = (OneStepRelationMessage) o;
			// Messages match by server id; with no server id (0) the cache ids must match too.
			// Otherwise two local messages match when they share the same negative cache id.
			if (m.messageId == messageId && (messageId != 0 || m.cacheMessageId == cacheMessageId))
				return true;
			else if (m.cacheMessageId < 0
					&& m.cacheMessageId == this.cacheMessageId)
				return true;
		}

		return false;
	}

	public int getAudioReadState() {
		return audioReadState;
	}

	public void setAudioReadState(int audioReadState) {
		this.audioReadState = audioReadState;
	}

	public PLCardApproval getApproval() {
		return approval;
	}

	public void setApproval(PLCardApproval approval) {
		this.approval = approval;
	}

	public PLCardNotificationApproval getNotificationApproval() {
		return notificationApproval;
	}

	public void setNotificationApproval(
			PLCardNotificationApproval notificationApproval) {
		this.notificationApproval = notificationApproval;
	}

	/**
	 * Orders by messageId ascending using comparisons, not subtraction, so large ids cannot
	 * overflow the result. Only the two arguments are read, so any instance can serve as the
	 * comparator.
	 */
	@Override
	public int compare(OneStepRelationMessage lhs, OneStepRelationMessage rhs) {
		if (lhs.getMessageId() > rhs.getMessageId())
			return 1;
		else if (lhs.getMessageId() < rhs.getMessageId())
			return -1;
		else
			return 0;
	}

	public String toTempJsonString() {
		return new GsonBuilder().create().toJson(this);
	}

}
