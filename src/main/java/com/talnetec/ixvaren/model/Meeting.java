/*
 * Represents a meeting as a MessageGroup in the message list, deserialized by Gson with its
 * subscription, join and sign-in states. The MessageGroup overrides read the last MeetingMessage
 * for time, content and send status. They also check AppLocalCache for a draft and for the
 * notification setting keyed by the meeting id, and clear unread counts through MeetingDao. equals
 * compares only the id.
 */
package com.talnetec.ixvaren.model;

import android.text.TextUtils;

import cn.ixvaren.java.utils.DatetimeUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.MeetingDao;

import java.util.ArrayList;

/**
 * 会议
 */
public class Meeting extends MessageGroup {

	private static final long serialVersionUID = 1L;

	@SerializedName("id")
	private int mId;
	@SerializedName("rel_id")
	private int mRelId;
	@SerializedName("atime")
	private String atime;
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

	@SerializedName("menu")
	private ArrayList<ServingMenu> mServingMenus;

	/**
	 * 最后一条消息
	 */
	private MeetingMessage lastMessage;

	/**
	 * 是否已订阅
	 */
	@SerializedName("is_follow")
	private int mSubscribed;

	/**
	 * 订阅数量
	 */
	@SerializedName("count_follow")
	private int mSubCount;

	@SerializedName("begin_time")
	private long beginTime;
	@SerializedName("end_time")
	private long endTime;
	@SerializedName("address")
	private String address;

	private int compareValue;
	/**
	 * 当前日历日期的会议状态，0未选中1已选中
	 */
	@SerializedName("category")
	private int state;
	/**
	 * 会议状态
	 * 
	 * 0未处理；1已参加；2已拒绝
	 */
	@SerializedName("is_join_in")
	private int joinState;

	/**
	 * 签到状态，0未签到；1已签到
	 */
	@SerializedName("is_sign_in")
	private int signState;

	/**
	 * 会议创建者id
	 */
	@SerializedName("maker")
	private int creatorId;

	/**
	 * 会议创建者ALIAS
	 */
	@SerializedName("creator_name")
	private String creatorName;

	/**
	 * Only the value 1 counts as subscribed; setSubscribed writes 1 or 0.
	 */
	public boolean isSubscribed() {
		return mSubscribed == 1;
	}

	public void setSubscribed(boolean subscribed) {
		mSubscribed = subscribed ? 1 : 0;
	}

	public int getSubCount() {
		return mSubCount;
	}

	public void setSubCount(int subCount) {
		mSubCount = subCount;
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

	public String getAtime() {
		return atime;
	}

	public void setAtime(String atime) {
		this.atime = atime;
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

	/**
	 * A logo that StringUtil.isUrl rejects is treated as a path and prefixed with
	 * AppConfig.SERVER_STORAGE_UPLOAD_URL.
	 */
	public String getLogo() {
		if (StringUtil.isUrl(mLogo))
			return mLogo;
		return AppConfig.SERVER_STORAGE_UPLOAD_URL + mLogo;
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

	/**
	 * Same URL rule as getLogo, applied to mOrgLogo.
	 */
	public String getOrgLogo() {
		if (StringUtil.isUrl(mOrgLogo))
			return mOrgLogo;
		return AppConfig.SERVER_STORAGE_UPLOAD_URL + mOrgLogo;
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

	public void setServingMenus(ArrayList<ServingMenu> mServingMenus) {
		this.mServingMenus = mServingMenus;
	}

	public MeetingMessage getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(MeetingMessage lastMessage) {
		this.lastMessage = lastMessage;
	}

	public long getBeginTime() {
		return beginTime;
	}

	/**
	 * Begin and end times set here pass through DatetimeUtil.processTimeToPhpTime, while Gson
	 * writes the JSON values into the fields directly.
	 */
	public void setBeginTime(long beginTime) {
		this.beginTime = DatetimeUtil.processTimeToPhpTime(beginTime);
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = DatetimeUtil.processTimeToPhpTime(endTime);
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getCompareValue() {
		return compareValue;
	}

	public void setCompareValue(int compareValue) {
		this.compareValue = compareValue;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getJoinState() {
		return joinState;
	}

	public void setJoinState(int joinState) {
		this.joinState = joinState;
	}

	/**
	 * Sign-in outranks join state: with signState 1 the meeting shows as attended whatever
	 * joinState holds. Otherwise joinState 1 means joined, 2 means declined, and any other value
	 * means unprocessed.
	 */
	public int getStateStringRes() {
		if (signState == 1) {
			return R.string.meeting_attended;
		} else if (joinState == 1) {
			return R.string.already_join;
		} else if (joinState == 2) {
			return R.string.already_unjoin;
		} else {
			return R.string.unprocess;
		}
	}

	/**
	 * Any object that is not a Meeting, including null, is unequal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (o instanceof Meeting) {
			Meeting meeting = (Meeting) o;
			if (meeting.getId() == mId)
				return true;
		}
		return false;
	}

	public int getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(int creatorId) {
		this.creatorId = creatorId;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	/**
	 * serializeNulls keeps null fields in the output as JSON nulls instead of dropping them.
	 */
	public String toJsonString() {
		return new GsonBuilder().serializeNulls().create().toJson(this);
	}

	/**
	 * Resets the stored unread count for this meeting's id through the MeetingDao singleton.
	 */
	@Override
	public void resetNewMessageCache() {
		MeetingDao.getInstance().resetUnreadCount(mId);
	}

	/**
	 * When there is a last message, its makeDate is the group's modify time; otherwise the
	 * parent's value is used.
	 */
	@Override
	public long getModifyTime() {
		if (lastMessage != null)
			return lastMessage.getMakeDate();
		return super.getModifyTime();
	}

	@Override
	public String getGroupTitle() {
		return mName;
	}

	/**
	 * A non-empty draft cached under the METTING draft category and this id comes first, prefixed
	 * with the localized draft label. Otherwise the result is the last message's content, or an
	 * empty string when there is none.
	 */
	@Override
	public String getLatestMessageContent() {
		String cacheDraft = AppLocalCache.getMessageCache(MessageGroup.MessageGroupDraftCategory.METTING.getValue(), mId);

		if (!TextUtils.isEmpty(cacheDraft))
			return App.getAppContext().getString(R.string.draft) + cacheDraft;

		if (lastMessage != null)
			return lastMessage.getContent();
		return "";
	}

	@Override
	public String getGroupIcon() {
		return getLogo();
	}

	@Override
	public boolean notificationIsOpened() {
		return AppLocalCache.getMeetingIfNotify(mId);
	}

	/**
	 * With no last message, SEND_OK is reported.
	 */
	@Override
	public int getLatestMessageSendStatus() {
		if (lastMessage != null)
			return lastMessage.getSendStatus();
		else
			return SEND_OK;
	}

}
