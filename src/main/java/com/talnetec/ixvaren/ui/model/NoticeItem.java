/*
 * Describes one row of a notice list, which is either a label row (a string resource id) or a
 * notice. A notice is built from a FreshmanNotice, as an organisation application, or from a
 * SysNotice, copying its fields. The getters adjust a few values as they read them: send time is
 * scaled by 1000, read state is derived from an int, and the two callback URLs are parsed from the
 * JSON body on each call.
 */
package com.talnetec.ixvaren.ui.model;

import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.FreshmanNotice;
import com.talnetec.ixvaren.model.SysNotice;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeItem extends BaseModel {

    public static final int REL_TYPE_FOLLOW = 0;


    public static final int REL_TYPE_GROUP = 10;

    public static final int REL_TYPE_GROUP_APPLY = 9;

    public static final int REL_TYPE_GROUP_INVITE = 11;

    public static final int REL_TYPE_3RD_APP = 12;

    /**
     * Set by the FreshmanNotice constructor, so those notices sort under their own type, apart
     * from the server-supplied types.
     */
    public static final int REL_TYPE_ORG_APPLY = -1;

    // ======================================================

    /**
     * 通知ID
     */
    private int mId;
    /**
     * 组织ID
     */
    private int mOrgId;
    /**
     * 组织名称
     */
    private String mOrgName;
    /**
     * 发送者ID
     */
    private int mSenderId;
    /**
     * 发送者头像
     */
    private String mSenderFace;
    /**
     * 发送者昵称
     */
    private String mSenderName;
    /**
     * 发送时间
     */
    private long mSendTime;
    /**
     * 相关联的ID
     */
    private String mRelevancy;
    /**
     * 通知类型
     */
    private int mRelType;
    /**
     * 是否已读：0未读 1已读
     */
    private int mIsRead;
    /**
     * 通知标题
     */
    private String mTitle;
    /**
     * 接收人ID
     */
    private int mIncepterId;
    /**
     * 通知内容
     */
    private String mBody;
    /**
     * 手机号
     */
    private String mMobile;
    /**
     * 是否是一个Label
     */
    private boolean mIsLabel;
    /**
     * Label显示的字符串的ID
     */
    private int mLabelNameResId;

    /**
     * 为null时才从mBody中解析回调地址
     */
    private String otherAppBody;

    public NoticeItem() {
    }

    /**
     * 生成机构申请类型的Notice
     */
    public NoticeItem(FreshmanNotice notice) {
        // No body, relevancy or receiver id is copied here. Those fields stay null or 0, and the
        // callback getters return null.
        setId(notice.getId());
        setOrgId(notice.getOrgId());
        setOrgName(notice.getOrgName());
        setSenderFace(notice.getSenderFace());
        setSenderName(notice.getSenderName());
        setSendTime(notice.getSendTime());
        setSenderId(notice.getSenderId());
        setMobile(notice.getMobile());

        setRelType(REL_TYPE_ORG_APPLY);

        // 标题在客户端根据发送者和组织名称生成
        setTitle(App.getAppContext().getString(R.string.notice_title, notice.getSenderName(), notice.getOrgName()));
    }

    /**
     * Copies every field of SysNotice shown here, including relType as given, so the type
     * constants above apply only when the server uses those values.
     */
    public NoticeItem(SysNotice notice) {
        setId(notice.getId());
        setOrgId(notice.getOrgId());
        setOrgName(notice.getOrgName());
        setSenderFace(notice.getSenderFace());
        setSenderName(notice.getSenderName());
        setSendTime(notice.getSendTime());
        setSenderId(notice.getSenderId());
        setRelType(notice.getRelType());
        setRelevancy(notice.getRelevancy());
        setIncepterId(notice.getIncepterId());
        setTitle(notice.getTitle());
        setMobile(notice.getMobile());
        setBody(notice.getBody());
    }

    /**
     * 生成一个Label，即指示通知的类型
     */
    public NoticeItem(int labelNameResId, boolean isLabel) {
        // A label row carries only its string resource id and flag; id and relType stay 0.
        this.mLabelNameResId = labelNameResId;
        this.mIsLabel = isLabel;
    }

    public boolean isLabel() {
        return mIsLabel;
    }

    public void setIsLabel(boolean isLabel) {
        this.mIsLabel = isLabel;
    }

    public int getLabelNameResId() {
        return mLabelNameResId;
    }

    public void setLabelNameResId(int labelNameResId) {
        this.mLabelNameResId = labelNameResId;
    }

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

    /**
     * Returns the stored value times 1000, so a time set in seconds is read back in milliseconds;
     * setSendTime(1500) gives 1500000.
     */
    public long getSendTime() {
        return mSendTime * 1000;
    }

    public void setSendTime(long sendTime) {
        this.mSendTime = sendTime;
    }

    public int getRelType() {
        return mRelType;
    }

    public void setRelType(int relType) {
        this.mRelType = relType;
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

    public boolean isRead() {
        // True only when the stored flag is exactly 1. No code in this class writes mIsRead, so an
        // item built here reads as unread.
        return mIsRead == 1;
    }

    public String getRelevancy() {
        return mRelevancy;
    }

    public void setRelevancy(String relevacy) {
        this.mRelevancy = relevacy;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        this.mBody = body;
    }

    public String getMobile() {
        return mMobile;
    }

    public void setMobile(String mobile) {
        this.mMobile = mobile;
    }


    /**
     * @return mBody中的android_callback，没有时返回null
     */
    public String getAndroidCallBack() {
        // Parses only when otherAppBody is null and a body exists. The body is parsed again on
        // every call.
        if (otherAppBody == null && mBody != null) {
            try {
                JSONObject jObj = new JSONObject(mBody);
                // getString throws JSONException when the key is missing, and the empty catch then
                // gives null. An empty value also gives null.
                String actionUrl = jObj.getString("android_callback");
                if (!StringUtil.isEmpty(actionUrl)) {
                    return actionUrl;
                }
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * @return mBody中的web_callback，没有时返回null
     */
    public String getWebCallBack() {
        // Same rules as getAndroidCallBack, for the "web_callback" key.
        if (otherAppBody == null && mBody != null) {
            try {
                JSONObject jObj = new JSONObject(mBody);
                String actionUrl = jObj.getString("web_callback");
                if (!StringUtil.isEmpty(actionUrl)) {
                    return actionUrl;
                }
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * Labels match on resource id, and notices match on both relType and id. For example, id 5
     * with type 10 equals another with id 5 and type 10, but not one with id 5 and type 9. A label
     * never equals a notice.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NoticeItem) {

            NoticeItem another = (NoticeItem) obj;

            if (another.isLabel() && isLabel()) {
                return another.getLabelNameResId() == getLabelNameResId();
            } else if (!(another.isLabel() || isLabel())) {

                return another.mRelType == mRelType && another.mId == mId;

            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private int bodyType;

    public int getBodyType() {
        return bodyType;
    }

    public void setBodyType(int bodyType) {
        this.bodyType = bodyType;
    }
}
