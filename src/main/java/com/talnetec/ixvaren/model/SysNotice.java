/*
 * Holds one system notice as mapped from JSON through @SerializedName: organization, sender and
 * receiver ids, title, body and read flag. Most accessors only store and return fields.
 * setSendTime first passes its argument through DatetimeUtil.processTimeToPhpTime, and isRead
 * turns the integer flag into a boolean.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.java.utils.DatetimeUtil;

import com.google.gson.annotations.SerializedName;

/**
 * 系统通知
 */
public class SysNotice extends BaseModel {

	@SerializedName("id")
	private int mId;

	@SerializedName("orgid")
	private int mOrgId;
	
	@SerializedName("company_name")
	private String mOrgName;

	@SerializedName("sender")
	private int mSenderId;

	@SerializedName("sendtime")
	private long mSendTime;

	@SerializedName("reltype")
	private int mRelType;
	
	@SerializedName("relevancy")
	private String mRelevancy;
	
	@SerializedName("title")
	private String mTitle;
	
	/**
	 * Kept as a raw int; nothing in this class interprets it.
	 */
	@SerializedName("bodytype")
	private int bodyType;

	/**
	 * 通知正文
	 */
	private String mBody; // body内容

	@SerializedName("incepter")
	private int mIncepterId;

	@SerializedName("from_name")
	private String mSenderName;

	@SerializedName("from_face")
	private String mSenderFace;

	/**
	 * Kept as the int from JSON. isRead is true only for exactly 1, so 0, 2 or any other value
	 * reads as unread.
	 */
	@SerializedName("isread")
	private int mIsRead;
	
	@SerializedName("mobile")
	private String mMobile;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public int getOrgId() {
		return mOrgId;
	}

	public void setOrgId(int orgId) {
		this.mOrgId = orgId;
	}
	
	public String getOrgName() {
		return mOrgName;
	}

	public void setOrgName(String orgName) {
		this.mOrgName = orgName;
	}

	public int getSenderId() {
		return mSenderId;
	}

	public void setSenderId(int senderId) {
		this.mSenderId = senderId;
	}

	public long getSendTime() {
		return mSendTime;
	}

	public void setSendTime(long sendTime) {
		// getSendTime returns the processed value, which may differ from the argument.
		this.mSendTime = DatetimeUtil.processTimeToPhpTime(sendTime);
	}

	public int getRelType() {
		return mRelType;
	}

	public void setRelType(int relType) {
		this.mRelType = relType;
	}
	
	public String getRelevancy() {
		return mRelevancy;
	}

	public void setRelevancy(String relevancy) {
		this.mRelevancy = relevancy;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(String body) {
		this.mBody = body;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public int getIncepterId() {
		return mIncepterId;
	}

	public void setIncepterId(int incepterId) {
		this.mIncepterId = incepterId;
	}

	public String getSenderName() {
		return mSenderName;
	}

	public void setSenderName(String senderName) {
		this.mSenderName = senderName;
	}

	public String getSenderFace() {
		return mSenderFace;
	}

	public void setSenderFace(String senderFace) {
		this.mSenderFace = senderFace;
	}

	/**
	 * This class has no setter for the read flag; it is only set when the object is parsed.
	 */
	public boolean isRead() {
		return mIsRead == 1;
	}

	public String getMobile() {
		return mMobile;
	}

	public void setMobile(String mobile) {
		this.mMobile = mobile;
	}
	
	public int getBodyType(){
		return bodyType;
	}
	
	public void setBodyType(int bodyType){
		this.bodyType = bodyType;
	}
	
}
