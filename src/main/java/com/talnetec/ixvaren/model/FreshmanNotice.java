/*
 * Gson-mapped notice record carrying its sender, organisation, read flag and send time. The only
 * logic is the time conversion in setSendTime and the read test in isRead.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.java.utils.DatetimeUtil;

import com.google.gson.annotations.SerializedName;

public class FreshmanNotice extends BaseModel {

    @SerializedName("id")
    private int mId;

    @SerializedName("uid")
    private int mSenderId;

    @SerializedName("company_id")
    private int mOrgId;

    @SerializedName("company_name")
    private String mOrgName;

    @SerializedName("uname")
    private String mSenderName;

    @SerializedName("uface")
    private String mSenderFace;

    @SerializedName("mobile")
    private String mMobile;

    @SerializedName("is_read")
    private int mIsRead;

    /**
     * Gson writes this field directly, so a "ctime" value from JSON does not pass through the
     * conversion in setSendTime.
     */
    @SerializedName("ctime")
    private long mSendTime;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getSenderId() {
        return mSenderId;
    }

    public void setSenderId(int senderId) {
        this.mSenderId = senderId;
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

    public long getSendTime() {
        return mSendTime;
    }

    public void setSendTime(long sendTime) {
        // Stores the result of DatetimeUtil.processTimeToPhpTime rather than the raw argument, so
        // getSendTime may return a different number than was passed in.
        this.mSendTime = DatetimeUtil.processTimeToPhpTime(sendTime);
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

    public boolean isRead() {
        // Any positive is_read counts as read; 0 and negative values count as unread.
        return mIsRead > 0;
    }

    public void setIsRead(int isRead) {
        this.mIsRead = isRead;
    }

    public String getMobile() {
        return mMobile;
    }

    public void setMobile(String mobile) {
        this.mMobile = mobile;
    }
}
