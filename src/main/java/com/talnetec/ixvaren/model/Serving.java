/*
 * Represents a service account shown as a conversation in the message list, with its fields filled
 * by Gson from the server keys. The MessageGroup hooks read from this object: the title comes from
 * the name and the icon from the logo. The latest content comes from a saved draft or lastMessage,
 * while modify time and send status come from lastMessage, falling back to the parent value or
 * SEND_OK. Unread reset and the notification switch go to ServingDao and AppLocalCache, keyed by
 * the account id.
 */
package com.talnetec.ixvaren.model;

import android.text.TextUtils;

import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.ServingDao;

import java.util.ArrayList;

/**
 * 服务号会话，最新消息内容取自lastMessage字段
 */
public class Serving extends MessageGroup {

    private static final long serialVersionUID = 1L;

    public static final int PAY_SERVING_ID = 1;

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

    @SerializedName("maker")
    private int mMakerId;

    @SerializedName("creator_name")
    private String mMakerName;

    @SerializedName("can_unfollow")
    private int canUnfollow;

    @SerializedName("for_type")
    private String forType;

    @SerializedName("remark")
    private String mRemark;

    @SerializedName("OrgLogo")
    private String mOrgLogo;

    @SerializedName("OrgName")
    private String mOrgName;

    // 是否已订阅该号，1表示已订阅，0表示未订阅
    @SerializedName("is_follow")
    private int mSubscribed;

    // 订阅人数
    @SerializedName("count_follow")
    private int mSubCount;

    // 上一条消息，用于列表展示
    private ServingMessage lastMessage;

    /**
     * Written as 1 or 0 by setCross; no getter reads it here.
     */
    @SerializedName("is_cloud")
    private int cloudTag;


    // 底部菜单集合
    @SerializedName("menu")
    private ArrayList<ServingMenu> mServingMenus;

    public boolean isSubscribed() {
        // Only exactly 1 counts as subscribed; setSubscribed writes only 1 or 0.
        return mSubscribed == 1;
    }

    public void setSubscribed(boolean subscribed) {
        this.mSubscribed = subscribed ? 1 : 0;
    }

    public int getSubCount() {
        return mSubCount;
    }

    public void setSubCount(int subCount) {
        this.mSubCount = subCount;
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

    public void setRelId(int relId) {
        this.mRelId = relId;
    }

    public int getOrgId() {
        return mOrgId;
    }

    public void setOrgId(int orgId) {
        this.mOrgId = orgId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getLogo() {
        // A value StringUtil.isUrl accepts is returned as is; anything else is taken as a path
        // under AppConfig.SERVER_STORAGE_UPLOAD_URL, e.g. "logo/a.png" becomes that base followed
        // by "logo/a.png". getOrgLogo applies the same rule to the organization logo.
        if (StringUtil.isUrl(mLogo)) {
            return mLogo;
        } else {
            return AppConfig.SERVER_STORAGE_UPLOAD_URL + mLogo;
        }
    }

    public String getForType() {
        return forType;
    }

    public void setForType(String forType) {
        this.forType = forType;
    }

    public void setLogo(String logo) {
        this.mLogo = logo;
    }

    public String getRemark() {
        return mRemark;
    }

    public void setRemark(String remark) {
        this.mRemark = remark;
    }

    public String getOrgLogo() {
        if (StringUtil.isUrl(mOrgLogo)) {
            return mOrgLogo;
        } else {
            return AppConfig.SERVER_STORAGE_UPLOAD_URL + mOrgLogo;
        }
    }

    public void setOrgLogo(String orgLogo) {
        this.mOrgLogo = orgLogo;
    }

    public String getOrgName() {
        return mOrgName;
    }

    public void setOrgName(String orgName) {
        this.mOrgName = orgName;
    }

    public ArrayList<ServingMenu> getServingMenus() {
        return mServingMenus;
    }

    public void setServingMenus(ArrayList<ServingMenu> servingMenus) {
        this.mServingMenus = servingMenus;
    }

    public ServingMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(ServingMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getMakerId() {
        return mMakerId;
    }

    public void setMakerId(int makerId) {
        this.mMakerId = makerId;
    }

    public String getMakerName() {
        return mMakerName;
    }

    public void setMakerName(String makerName) {
        this.mMakerName = makerName;
    }

    public boolean canUnfollow() {
        // Any positive can_unfollow allows unfollowing; 0 or a negative value does not.
        return canUnfollow > 0;
    }

    public void setCross(boolean cloudTag) {
        this.cloudTag = cloudTag ? 1 : 0;
    }

    public boolean isMatchingSearchKey(String searchKey) {
        // Case-sensitive substring match on the name only; the name must be set before calling.
        if (this.mName.contains(searchKey)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;

        if (o instanceof Serving) {
            // Equality depends on id alone, so two copies with different names or last messages
            // still match.
            return ((Serving) o).getId() == mId;
        }

        return false;
    }

    public String toJsonString() {
        // serializeNulls writes null fields as JSON null rather than omitting them; with no Expose
        // filter, every non-transient field is included, lastMessage and the menus among them.
        Gson gson = new GsonBuilder().serializeNulls().create();
        return gson.toJson(this);
    }

    @Override
    public void resetNewMessageCache() {
        // Clears the stored unread count for this account id through ServingDao.
        ServingDao.getInstance().resetUnreadCount(mId);
    }

    @Override
    public long getModifyTime() {
        // Uses the last message's make date when there is one, and MessageGroup's own value
        // otherwise.
        return lastMessage != null ? lastMessage.getMakeDate() : super.getModifyTime();
    }

    @Override
    public String getGroupTitle() {
        return mName;
    }

    @Override
    public String getLatestMessageContent() {
        // A non-empty draft saved under the SERVING category for this id takes priority over the
        // last message and is prefixed with the localized draft label; with neither, an empty
        // string is returned.
        String draft = AppLocalCache.getMessageCache(MessageGroup.MessageGroupDraftCategory.SERVING.getValue(),
                mId);
        if (!TextUtils.isEmpty(draft)) {
            return App.getAppContext().getString(R.string.draft) + draft;
        }
        return lastMessage != null ? lastMessage.getContent() : "";
    }

    @Override
    public String getGroupIcon() {
        return getLogo();
    }

    @Override
    public boolean notificationIsOpened() {
        return AppLocalCache.getServingIfNotify(mId);
    }

    @Override
    public int getLatestMessageSendStatus() {
        // With no last message the status reads as SEND_OK.
        return lastMessage != null ? lastMessage.getSendStatus() : SEND_OK;
    }
}
