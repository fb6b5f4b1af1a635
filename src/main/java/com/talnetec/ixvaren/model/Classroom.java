/*
 * Models a class group as a MessageGroup: server fields arrive through Gson, and the overrides
 * supply the group's title, icon, modify time, preview text and send status. The preview text and
 * the notification flag come from AppLocalCache, and the unread count is reset through
 * ClassroomDao, all keyed by the class id. Two classrooms are equal when their ids match.
 */
package com.talnetec.ixvaren.model;

import android.text.TextUtils;

import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.ClassroomDao;

import java.util.ArrayList;

/**
 * 班级群
 * 
 */
public class Classroom extends MessageGroup {
	private static final long serialVersionUID = 1L;
	@SerializedName("id")
	private int mId;
	@SerializedName("rel_id")
	private int mRelId;
	@SerializedName("orgid")
	private int mOrgId;
	@SerializedName("name")
	private String mName;
	@SerializedName("logo")
	private String mLogo;
	@SerializedName("remark")
	private String mRemark;
	@SerializedName("OrgLogo")
	private String mOrgLogo;
	@SerializedName("OrgName")
	private String mOrgName;
	/**
	 * isSubscribed treats 1 as followed and every other value as not followed.
	 */
	@SerializedName("is_follow")
	private int mSubscribed;
	@SerializedName("count_follow")
	private int mSubCount; // 关注此班级群的人数
	/** ServingMenu的集合 */
	@SerializedName("menu")
	private ArrayList<ServingMenu> mServingMenus;
	/** 该班级群最新的一条消息 */
	private ClassroomMessage lastMessage;
	/** 该班级群创建者的Id */
	@SerializedName("maker")
	private int mMakerId;
	/** 班级群创建者的名称 */
	@SerializedName("creator_name")
	private String mMakerName;

	/**
	 * Written as 1 or 0 by setCross; no getter in this class reads it.
	 */
	@SerializedName("is_cloud")
	private int cloudTag;

	@SerializedName("from_campus")
	private String campusName;

	public boolean isSubscribed() {
		return mSubscribed == 1;
	}

	public void setSubscribed(boolean mSubscribed) {
		this.mSubscribed = mSubscribed ? 1 : 0;
	}

	public int getSubCount() {
		return mSubCount;
	}

	public void setSubCount(int mSubCount) {
		this.mSubCount = mSubCount;
	}

	public int getId() {
		return mId;
	}

	public void setId(int mId) {
		this.mId = mId;
	}

	public int getRelId() {
		return mRelId;
	}

	public void setRelId(int mRelId) {
		this.mRelId = mRelId;
	}

	public int getOrgId() {
		return mOrgId;
	}

	public void setOrgId(int mOrgId) {
		this.mOrgId = mOrgId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getLogo() {
		// A full URL is returned as is; any other value, including a bare file name, gets
		// AppConfig.SERVER_STORAGE_UPLOAD_URL in front.
		if (StringUtil.isUrl(mLogo)) {
			return mLogo;
		} else {
			return AppConfig.SERVER_STORAGE_UPLOAD_URL + mLogo;
		}
	}

	public void setLogo(String mLogo) {
		this.mLogo = mLogo;
	}

	public String getRemark() {
		return mRemark;
	}

	public void setRemark(String mRemark) {
		this.mRemark = mRemark;
	}

	public String getOrgLogo() {
		if (StringUtil.isUrl(mOrgLogo)) {
			return mOrgLogo;
		} else {
			return AppConfig.SERVER_STORAGE_UPLOAD_URL + mOrgLogo;
		}
	}

	public void setOrgLogo(String mOrgLogo) {
		this.mOrgLogo = mOrgLogo;
	}

	public String getOrgName() {
		return mOrgName;
	}

	public void setOrgName(String mOrgName) {
		this.mOrgName = mOrgName;
	}

	public ArrayList<ServingMenu> getServingMenus() {
		return mServingMenus;
	}

	public void setServingMenus(ArrayList<ServingMenu> mServingAccounts) {
		this.mServingMenus = mServingAccounts;
	}

	public ClassroomMessage getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(ClassroomMessage classroomMessages) {
		this.lastMessage = classroomMessages;
	}

	public boolean isFromSameSchool() {
		// A group without a campus name never counts as the same school; otherwise the name must
		// equal AppConfig.CAMPUS_NAME exactly.
		if (this.campusName == null) {
			return false;
		} else {
			return campusName.equals(AppConfig.CAMPUS_NAME);
		}
	}

	public int getMakerId() {
		return mMakerId;
	}

	public void setMakerId(int mMakerId) {
		this.mMakerId = mMakerId;
	}

	public String getMakerName() {
		return mMakerName;
	}

	public void setMakerName(String mMakerName) {
		this.mMakerName = mMakerName;
	}

	public void setCross(boolean cross) {
		this.cloudTag = cross ? 1 : 0;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		return o instanceof Classroom && ((Classroom) o).getId() == mId;
	}

	public String toJsonString() {
		// serializeNulls keeps null fields as explicit JSON nulls instead of dropping them.
		return new GsonBuilder().serializeNulls().create().toJson(this);
	}

	@Override
	public void resetNewMessageCache() {
		// Clears the stored unread count for this class id through the ClassroomDao singleton.
		ClassroomDao.getInstance().resetUnreadCount(mId);
	}

	@Override
	public long getModifyTime() {
		// Uses the last message's make date when one exists, otherwise the MessageGroup value.
		return lastMessage != null ? lastMessage.getMakeDate() : super
				.getModifyTime();
	}

	@Override
	public String getGroupTitle() {
		return mName;
	}

	@Override
	public String getLatestMessageContent() {
		// A draft stored under the CLASSROOM category and this id takes priority over the last
		// message, e.g. draft "hi" shows as the draft label followed by "hi".
		String draft = AppLocalCache.getMessageCache(
				MessageGroupDraftCategory.CLASSROOM.getValue(), mId);
		if (!TextUtils.isEmpty(draft)) {
			//草稿
			String draftStr = App.getAppContext().getString(R.string.draft);
			return draftStr + draft;
		} else {
			// With no draft and no message the preview is an empty string.
			return lastMessage != null ? lastMessage.getContent() : "";
		}
	}

	@Override
	public String getGroupIcon() {
		return getLogo();
	}

	@Override
	public boolean notificationIsOpened() {
		// Read from AppLocalCache per class id, not from any server field.
		return AppLocalCache.getClassroomIfNotify(mId);
	}

	@Override
	public int getLatestMessageSendStatus() {
		// A group with no last message reports SEND_OK.
		return lastMessage != null ? lastMessage.getSendStatus() : SEND_OK;
	}

}
