/*
 * Holds one comment record as Gson reads it from JSON: the comment's ids, its author's name and
 * avatar, the reply target and a timestamp. Gson fills the fields directly through the
 * @SerializedName keys, so JSON values skip the setters and only code that calls setCtime gets the
 * DatetimeUtil conversion.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.java.utils.DatetimeUtil;

import com.google.gson.annotations.SerializedName;

/**
 * Inherits BaseModel's compareTo, which always returns 0 here, so sorting comments leaves them in
 * their existing order.
 */
public class AppComment extends BaseModel {
	private static final long serialVersionUID = 1L;
	@SerializedName("id")private int mId; // 评论的主键
	@SerializedName("type")private int mType;	
	@SerializedName("appid")private int mAppId; // 应用id
	@SerializedName("appuid")private int mAppUId; // 应用拥有者
	@SerializedName("uid")private int mUId; // 评论用户的uid
	@SerializedName("comment")private String mComment; // 评论内容
	/**
	 * Either "cTime" or "ctime" is accepted as the JSON key, and a value read this way is stored
	 * unconverted.
	 */
	@SerializedName(value = "cTime", alternate = { "ctime" })private long mCtime; // 时间戳
	@SerializedName("toId")private int mToId; // 回复评论的comment的id
	@SerializedName("status")private int mStatus; // 评论状态
	@SerializedName(value = "quietly")private int mQuietly; // 是否公开
	@SerializedName("to_uid")private int mToUId; // 被回复评论的uid
	@SerializedName("uname")private String mUname; // 评论用户的名字
	@SerializedName("uface")private String mUface; // 评论用户的头像

	public int getId() {
		return mId;
	}

	public void setId(int mId) {
		this.mId = mId;
	}

	public int getType() {
		return mType;
	}

	public void setType(int mType) {
		this.mType = mType;
	}

	public int getAppId() {
		return mAppId;
	}

	public void setAppId(int mAppId) {
		this.mAppId = mAppId;
	}

	public int getAppUId() {
		return mAppUId;
	}

	public void setAppUId(int mAppUId) {
		this.mAppUId = mAppUId;
	}

	public int getUId() {
		return mUId;
	}

	public void setUId(int mUId) {
		this.mUId = mUId;
	}

	public String getComment() {
		return mComment;
	}

	public void setComment(String mComment) {
		this.mComment = mComment;
	}

	public long getCtime() {
		return mCtime;
	}

	/**
	 * Stores the result of DatetimeUtil.processTimeToPhpTime rather than ctime itself, so getCtime
	 * may differ from what was passed in; Gson bypasses this step when it sets mCtime from JSON.
	 */
	public void setCtime(long ctime) {
		mCtime = DatetimeUtil.processTimeToPhpTime(ctime);
	}

	public int getToId() {
		return mToId;
	}

	public void setToId(int mToId) {
		this.mToId = mToId;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int mStatus) {
		this.mStatus = mStatus;
	}

	public int getQuietly() {
		return mQuietly;
	}

	public void setQuietly(int mQuietly) {
		this.mQuietly = mQuietly;
	}

	public int getToUId() {
		return mToUId;
	}

	public void setToUId(int mToUId) {
		this.mToUId = mToUId;
	}

	public String getUname() {
		return mUname;
	}

	public void setUname(String mUname) {
		this.mUname = mUname;
	}

	public String getUface() {
		return mUface;
	}

	public void setUface(String mUface) {
		this.mUface = mUface;
	}

}
