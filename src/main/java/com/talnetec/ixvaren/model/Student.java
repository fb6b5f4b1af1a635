/*
 * Represents one student in a roll call, parsed from JSON with the stu_id, stu_name and
 * call_result keys. status holds one of the attendance constants, which getStatusStringRes and
 * getStatusColorRes turn into Android string and color resources. Equality and search go through
 * the string id, and getFace falls back to a URL built from that id.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;

/**
 * 学生
 *
 */
public class Student extends BaseModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Values for ctrType.
	 */
	public static final int CTR_TYPE_RANDOM = 0; // 老师完全主动自由点的名
	public static final int CTR_TYPE_AUTO = 1; // 系统自动点的名,能看到学生的头像

	/**
	 * Values for status. UNHANDLED is the only negative one, and both resource lookups treat it
	 * like UNATTENED.
	 */
	public static final int UNATTENED = 1;
	public static final int LEAVE_EARLY = 3;
	public static final int LEAVE = 4;
	public static final int COME_LATE = 2;
	public static final int ATTENDED = 0;
	public static final int UNHANDLED = -1;
	@SerializedName("stu_id")
	private String id;

	@SerializedName("stu_name")
	private String name;

	private String desc;

	private String face;

	/**
	 * 0:刷卡到 1:未到 2:迟到 3：早退4：请假
	 */
	@SerializedName("call_result")
	private int status;

	private int ctrType; // 用以记录是否是以班级为单位进行点名的

	private String cardId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getFace() {
		if (face != null) {
			return face;
		} else {
			// Example: id "1024" with no face yields ORIGINAL_FACE_URL + "1024.jpeg".
			return AppConfig.ORIGINAL_FACE_URL + id + ".jpeg";
		}
	}

	public void setFace(String face) {
		this.face = face;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Student) {
			// Compares by id only, calling equals on the argument's id, so the other student's id
			// must be non-null.
			return ((Student) obj).id.equals(id);
		}
		return false;
	}

	/**
	 * Substring search on name, then on id. A student with no name never matches, testStr must be
	 * non-null, and id is only read when the name does not match.
	 */
	public boolean isMatching(String testStr) {
		if (name == null)
			return false;
		return name.contains(testStr) || id.contains(testStr);
	}

	public int getCtrType() {
		return ctrType;
	}

	public void setCtrType(int ctrType) {
		this.ctrType = ctrType;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public int getStatusStringRes() {
		switch (status) {
		case Student.ATTENDED:
			return R.string.attended;
		case Student.UNATTENED:
			return R.string.unattended;
		case Student.LEAVE:
			return R.string.leave;
		case Student.COME_LATE:
			return R.string.come_late;
		case Student.LEAVE_EARLY:
			return R.string.leave_early;
		case Student.UNHANDLED:
			return R.string.unattended;
		}
		// Any unrecognized status also falls back to the unattended text.
		return R.string.unattended;
	}

	public int getStatusColorRes() {
		switch (status) {
		case Student.ATTENDED:
			return R.color.attened;
		case Student.UNATTENED:
			return R.color.unattened;
		case Student.LEAVE:
			return R.color.leave;
		case Student.COME_LATE:
			return R.color.come_late;
		case Student.LEAVE_EARLY:
			return R.color.leave_early;
		case Student.UNHANDLED:
			return R.color.unattened;
		}
		return R.color.unattened;
	}

	public String toJsonString() {
		// serializeNulls writes null fields, such as an unset face, as JSON null instead of
		// leaving them out.
		Gson gson = new GsonBuilder().serializeNulls().create();
		return gson.toJson(this);
	}
}
