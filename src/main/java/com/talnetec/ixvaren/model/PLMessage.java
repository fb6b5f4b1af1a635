/*
 * Represents one entry of the chat list, built from JSON by the constructor or by Gson. It
 * supplies the MessageGroup overrides the list shows: title, icon, latest message preview, time
 * and send status. The type field chooses between one-to-one, group and end-to-end conversations,
 * and it changes the naming, the icon and equality. listId keys the draft cache, the unread reset
 * in PLMsgGroupDao and the notification setting in AppLocalCache. setLastMessage keeps one
 * PersonalLetter instance and copies each later message into it.
 */
package com.talnetec.ixvaren.model;

import android.text.TextUtils;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.PLMsgGroupDao;
import com.talnetec.ixvaren.util.gson.config.GsonExclusion;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：聊天记录列表项
 */
public class PLMessage extends MessageGroup {
    /**
     * 最后一条消息
     */
    @SerializedName("last_message")
    private PersonalLetter lastMessage;
    /**
     * Server id of the conversation, exposed through getGroupId/setGroupId; equals compares it
     * first.
     */
    @SerializedName("list_id")
    private int listId;
    /**
     * 缓存表ID
     */
    @SerializedName("cache_list_id")
    private int cacheListId;
    @SerializedName("company_id")
    private int orgId;
    @SerializedName("org_name")
    private String orgName;
    private int type;
    /**
     * 用户uid集合
     */
    @SerializedName("min_max")
    private String memberIds;
    /**
     * 该聊天记录新消息数
     */
    @SerializedName("message_num")
    private int messageNum;
    @SerializedName("from_uid")
    private int creatorUid;
    @SerializedName("from_face")
    private String creatorFace;
    /**
     * 群聊名称
     */
    private String title;
    /**
     * 用户集合
     */
    @SerializedName("users")
    private ArrayList<User> memberList;
    /**
     * 一对一消息类型
     */
    public static final int MESSAGE_TYPE_DUAL = 1;
    /**
     * 群聊消息类型
     */
    public static final int MESSAGE_TYPE_MULTIPLE = 2;

    /**
     * For this type the list title is the my_pc string, the icon is a fixed drawable, and any two
     * entries of this type are equal.
     */
    public static final int MESSAGE_TYPE_END_TO_END = 3;

    private static final long serialVersionUID = 1L;

    public PLMessage() {
    }

    public PLMessage(int listId) {
        this.listId = listId;
    }

    /**
     * list_id, company_id, from_uid, type, from_face and min_max are required and throw
     * JSONException when missing; message_num, title and org_name are optional. The caught
     * exception is rethrown unchanged.
     */
    public PLMessage(JSONObject json) throws JSONException {
        try {
            this.listId = json.getInt("list_id");
            this.orgId = json.getInt("company_id");
            if (json.has("message_num")) {
                this.messageNum = json.getInt("message_num");
            }
            this.creatorUid = json.getInt("from_uid");
            this.type = json.getInt("type");

            if (json.has("title")) {
                this.title = json.getString("title");
            }
            this.creatorFace = json.getString("from_face");
            if (json.has("org_name")) {
                this.orgName = json.getString("org_name");
            }
            this.memberIds = json.getString("min_max");
            // last_message is parsed only when present and its string form is non-empty; the type
            // inside it is optional.
            if (json.has("last_message") && !StringUtil.isEmpty(json.getString("last_message"))) {
                JSONObject last = json.getJSONObject("last_message");
                lastMessage = new PersonalLetter();

                lastMessage.setFromUid(last.getInt("from_uid"));
                lastMessage.setFromUname(last.getString("from_uname"));
                lastMessage.setFromFace(last.getString("from_face"));
                lastMessage.setContent(last.getString("content"));
                if (last.has("type")) {
                    lastMessage.setType(last.getInt("type"));
                }

            }

            // A users value of JSON null reads as the string "null" and is skipped, leaving
            // memberList null.
            if (json.has("users") && !json.getString("users").equals("null")) {
                memberList = new ArrayList<User>();
                JSONArray users = json.getJSONArray("users");
                for (int i = 0; i < users.length(); i++) {
                    JSONObject item = users.getJSONObject(i);
                    User user = new User();
                    // Either key spelling is accepted for the id and for the name, but face is
                    // required for every user.
                    if (item.has("uid")) {
                        user.setId(item.getInt("uid"));
                    } else if (item.has("id")) {
                        user.setId(item.getInt("id"));
                    }
                    if (item.has("uname")) {
                        user.setUserName(item.getString("uname"));
                    } else if (item.has("username")) {
                        user.setUserName(item.getString("username"));
                    }
                    user.setFace(item.getString("face"));
                    memberList.add(user);
                }
            }
        } catch (JSONException e) {
            throw e;
        }
    }

    /**
     * 方法描述：获取成员名称字符串，用顿号分割
     */
    public String getMembersNameString() {
        // Order of choice: the end-to-end type first, then a non-empty title, then the joined
        // member names, or an empty string when there are no members.
        if (this.type == MESSAGE_TYPE_END_TO_END) {
            return App.getAppContext().getString(R.string.my_pc);
        }
        if (!StringUtil.isEmpty(title)) {
            return this.title;
        }
        String membersName = "";
        if (memberList == null || memberList.isEmpty()) {
            return membersName;
        }
        for (User user : memberList) {
            membersName += (user.getUserName() + "、");
        }

        // Removes the trailing separator: names A and B give 'A、B、', cut to 'A、B'.
        return membersName.substring(0, membersName.length() - 1);
    }

    public ArrayList<User> getMemberList() {
        return memberList;
    }

    public void setMemberList(ArrayList<User> memberList) {
        this.memberList = memberList;
    }

    public int getGroupId() {
        return listId;
    }

    public int getGroupCacheId() {
        return cacheListId;
    }

    public void setGroupCacheId(int cacheListId) {
        this.cacheListId = cacheListId;
    }

    public String getCreatorFace() {
        return creatorFace;
    }

    public void setCreatorFace(String creatorFace) {
        this.creatorFace = creatorFace;
    }

    /**
     * Dereferences lastMessage directly, so a last message must already be set.
     */
    public String getLastFromFace() {
        return lastMessage.getFromFace();
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setGroupId(int listId) {
        this.listId = listId;
    }

    public int getMessageNum() {
        return messageNum;
    }

    public void setMessageNum(int messageNum) {
        this.messageNum = messageNum;
    }

    public int getCreatorUid() {
        return creatorUid;
    }

    public void setCreatorUid(int creatorUid) {
        this.creatorUid = creatorUid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public PersonalLetter getLastMessage() {
        return lastMessage;
    }

    /**
     * 设置最后一条消息
     */
    public void setLastMessage(PersonalLetter lastMessage) {
        // The first call stores the given object itself; later calls copy fields into that stored
        // instance, so the first PersonalLetter passed in keeps being changed.
        if (this.lastMessage == null) {
            this.lastMessage = lastMessage;
        } else {
            // Content becomes a placeholder when the message has audio, or has pictures or files
            // but empty text; audio takes precedence over pictures, and pictures over files.
            String content = lastMessage.getContent();
            if (lastMessage.getAudio() != null) {
                this.lastMessage.setContent(App.getAppContext().getString(R.string.voice));
            } else if (lastMessage.getAttachPictures().size() > 0 && StringUtil.isEmpty(content)) {
                this.lastMessage.setContent(App.getAppContext().getString(R.string.pic));
            } else if (lastMessage.getAttachFiles().size() > 0 && StringUtil.isEmpty(content)) {
                this.lastMessage.setContent(App.getAppContext().getString(R.string.file));
            } else {
                this.lastMessage.setContent(content);
            }
            int messageId = lastMessage.getMessageId();
            this.lastMessage.setAttachFiles(lastMessage.getAttachFiles());
            this.lastMessage.setAudio(lastMessage.getAudio());
            this.lastMessage.setFromFace(lastMessage.getFromFace());
            this.lastMessage.setFromUid(lastMessage.getFromUid());
            this.lastMessage.setFromUname(lastMessage.getFromUname());
            // The raw JSON string is copied only for a message with a positive id; otherwise the
            // stored one is kept.
            if (messageId > 0) {
                this.lastMessage.setRealJsonString(lastMessage.getRealJsonString());
            }
            this.lastMessage.setListId(lastMessage.getListId());
            this.lastMessage.setMessageId(lastMessage.getMessageId());
            this.lastMessage.setMtime(lastMessage.getMtime());
            this.lastMessage.setAttachPictures(lastMessage.getAttachPictures());
            this.lastMessage.setSharedSource(lastMessage.getSharedSource());
            this.lastMessage.setType(lastMessage.getType());
            this.lastMessage.setSendStatus(lastMessage.getSendStatus());

        }
    }

    public String getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(String memberIds) {
        this.memberIds = memberIds;
    }

    /**
     * Serializes with GsonExclusion's rules and writes nulls out, so unset fields appear as JSON
     * null.
     */
    public String toJsonString() {
        return new GsonBuilder()
                .setExclusionStrategies(GsonExclusion.instance).serializeNulls()
                .create().toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        // Two entries match when they share listId, share a negative cacheListId, are both
        // one-to-one with equal memberIds, or are both end-to-end.
        if (o instanceof PLMessage) {
            PLMessage item = (PLMessage) o;
            if (this.listId == item.listId) {
                return true;
            }
            // 缓存ID为负且相同
            if (item.cacheListId < 0 && item.cacheListId == this.cacheListId) {
                return true;
            }
            // 如果为一对一消息，并且memberIds相同，视为同一列表项
            if (item.type == MESSAGE_TYPE_DUAL && type == MESSAGE_TYPE_DUAL &&
                    item.memberIds.equals(memberIds)) {
                return true;
            } else if (item.type == MESSAGE_TYPE_END_TO_END && type == MESSAGE_TYPE_END_TO_END) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void resetNewMessageCache() {
        // Clears the unread count stored for this listId.
        PLMsgGroupDao.getInstance().resetUnreadCount(listId);
    }

    @Override
    public String getGroupTitle() {
        return getMembersNameString();
    }

    @Override
    public String getLatestMessageContent() {

        // A saved draft for this listId takes priority over the last message and is shown after
        // the draft label.
        String draftContent = AppLocalCache.getMessageCache(
                MessageGroup.MessageGroupDraftCategory.PL_GROUP.getValue(), listId);
        if (!TextUtils.isEmpty(draftContent)) {
            return App.getAppContext().getString(R.string.draft) + draftContent;
        }

        if (lastMessage != null) {
            // Own messages get the 'me' prefix, and others show the sender name, a full-width
            // colon, then the content; with neither a draft nor a last message the result is an
            // empty string.
            if (lastMessage.getFromUid() == App.getCurrentUser().getId()) {
                return App.getAppContext().getString(R.string.me) + lastMessage.getContent();
            } else {
                return lastMessage.getFromUname() + "：" + lastMessage.getContent();
            }
        }
        return "";
    }

    @Override
    public long getModifyTime() {
        // Falls back to MessageGroup's time when there is no last message.
        if (lastMessage != null) {
            return lastMessage.getMtime();
        }
        return super.getModifyTime();
    }

    @Override
    public String getGroupIcon() {
        // Starts empty, so group chats with other than exactly one member, and unknown types,
        // return an empty string.
        String iconUrl = "";
        switch (type) {
            // One-to-one uses the first member's face, so memberList must be non-null and
            // non-empty here.
            case MESSAGE_TYPE_DUAL:
                iconUrl = memberList.get(0).getFace();
                break;

            case MESSAGE_TYPE_MULTIPLE:
                if (memberList.size() == 1) {
                    iconUrl = memberList.get(0).getFace();
                }
                break;

            case MESSAGE_TYPE_END_TO_END:
                // End-to-end entries use a drawable reference built from LoadImageUtil's drawable
                // prefix and a fixed numeric id.
                iconUrl = LoadImageUtil.PREFIX_DRAWABLE + "2131230838";
                break;
        }
        return iconUrl;
    }

    @Override
    public boolean notificationIsOpened() {
        // Per-conversation notification setting, read from AppLocalCache by listId.
        return AppLocalCache.getPlMessageIfNotify(listId);
    }

    @Override
    public int getLatestMessageSendStatus() {
        // With no last message the entry reports SEND_OK.
        if (lastMessage != null) {
            return lastMessage.getSendStatus();
        }
        return SEND_OK;
    }
}
