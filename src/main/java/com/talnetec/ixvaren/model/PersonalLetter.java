/*
 * Models one direct message in a one-to-one conversation. It is built either by Gson from the
 * @Expose/@SerializedName fields or from server JSON through the two-argument constructor. That
 * constructor reads the core fields, then walks the type_data array and fills whichever field each
 * entry names: pictures, files, a share, voice audio, a cloud-disk node, an approval card or a
 * light-app card. Display getters derive what is shown from this state: getContent substitutes a
 * withdraw notice, getFromFace substitutes a terminal icon, and the card id and status read
 * through the approval object. toTempJsonString writes back only exposed fields, while equals and
 * compare rely on message ids.
 */
package com.talnetec.ixvaren.model;

import android.content.Context;

import cn.ixvaren.android.utils.gson.BooleanSerializer;
import cn.ixvaren.android.utils.gson.GsonParseUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;
import com.talnetec.ixvaren.util.audio.ZYAudio;
import com.talnetec.ixvaren.util.gson.config.GsonExclusion;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 一对一私信模型类
 */
public class PersonalLetter extends BaseModel implements Comparator<PersonalLetter> {

    private static final long serialVersionUID = 1L;

    public static final int READ = 0;

    public static final int UNREAD = 1;

    /**
     * Terminal values read by getFromFace; TERMINAL_PC and TERMINAL_PHONE replace the avatar with
     * an icon, and any other value keeps the sender's own avatar.
     */
    public static final int TERMINAL_NONE = 0;

    public static final int TERMINAL_PC = 1;

    public static final int TERMINAL_PHONE = 2;

    /**
     * 普通消息
     */
    public static final int TYPE_COMMON = 1;

    /**
     * 通知消息
     */
    public static final int TYPE_TIP = 2;

    /**
     * 提示被踢出群组的消息
     */
    public static final int TYPE_TIP_KICK_MEMBER = 3;

    /**
     * When negative, equals treats two letters with the same value as one message even if their
     * messageId differs.
     */
    @Expose
    @SerializedName("cache_message_id")
    private int cacheMessageId;

    @Expose
    @SerializedName("message_id")
    private int messageId;

    @Expose
    @SerializedName("list_id")
    private int listId;

    @Expose
    @SerializedName("mtime")
    private long mtime;

    @Expose
    @SerializedName("from_uid")
    private int fromUid;

    @Expose
    @SerializedName("from_uname")
    private String fromUname;

    @Expose
    @SerializedName("from_face")
    private String fromFace;

    @Expose
    @SerializedName("type")
    private int type;

    @Expose
    @SerializedName("is_withdraw")
    private int isWithdraw;

    @Expose
    @SerializedName("content")
    private String content;

    @Expose
    private int read;

    @Expose
    private int terminal;

    @Expose
    private int sendStatus;

    @Expose
    @SerializedName("attach_pics")
    private ArrayList<AttachPic> attachPictures = new ArrayList<AttachPic>();

    @Expose
    @SerializedName("attach_files")
    private ArrayList<AttachFile> attachFiles = new ArrayList<AttachFile>();

    private String jsonString;

    @Expose
    @SerializedName("audio")
    private ZYAudio audio;

    private int audioReadState;

    @Expose
    private SharedSource sharedSource;

    @Expose
    private CloudNode cloudFile;

    @Expose
    private long jobId;

    @Expose
    private LightAppCard lightAppCard;

    /**
     * 审批相关字段
     */
    private PLCardApproval approval;
    private PLCardNotificationApproval notificationApproval;

    /**
     * 轻应用-维修消息卡片
     */
    private RepairAppCard repairAppCard;

    /**
     * Stays null unless the constructor meets a workflow or light_app entry, which set
     * CARD_TYPE_WORKFLOW or CARD_TYPE_LIGHT_APP.
     */
    private String cardType;
    public static final String CARD_TYPE_DEFAULT = "0";
    public static final String CARD_TYPE_LIGHT_APP = "light_app";
    public static final String CARD_TYPE_WORKFLOW = "wf";

    public long getJobId() {
        return jobId;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public String getCardId() {
        // Without an approval card the id reads as "0"; otherwise the integer id becomes its
        // decimal string, e.g. 42 gives "42".
        return approval != null ? approval.getId() + "" : "0";
    }

    /**
     * Stores the parsed value as the approval id. A non-numeric value throws
     * NumberFormatException.
     */
    public void setCardId(String cardId) {
        // With no approval card this setter does nothing, so the value is dropped rather than
        // stored.
        if (approval != null)
            approval.setId(Integer.parseInt(cardId));
    }

    public String getCardStatus() {
        return approval != null ? approval.getApproveState() + "" : "0";
    }

    public void setCardStatus(String cardStatus) {
        // Like setCardId: ignored when there is no approval card, and a non-numeric status throws
        // NumberFormatException.
        if (approval != null)
            approval.setApproveState(Integer.parseInt(cardStatus));
    }

    public LightAppCard getLightAppCard() {
        return lightAppCard;
    }

    public void setLightAppCard(LightAppCard lightAppCard) {
        this.lightAppCard = lightAppCard;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public PersonalLetter() {
    }

    public int getCacheMessageId() {
        return cacheMessageId;
    }

    public void setCacheMessageId(int cacheMessageId) {
        this.cacheMessageId = cacheMessageId;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    /**
     * With isDetail false only content and from_uid are read; every other field keeps its default
     * and jsonString stays null. Any failure, such as a missing required key or an error inside a
     * nested model, is rethrown as a JSONException carrying only the original message.
     */
    public PersonalLetter(JSONObject jsonObj, boolean isDetail) throws JSONException {
        try {
            content = jsonObj.getString("content");
            fromUid = jsonObj.getInt("from_uid");

            // In detail mode message_id, list_id, from_uname, from_face, type and type_data are
            // required; mtime, terminal and is_withdraw are optional and stay 0 when absent.
            if (isDetail) {
                messageId = jsonObj.getInt("message_id");
                listId = jsonObj.getInt("list_id");
                if (jsonObj.has("mtime")) {
                    mtime = jsonObj.getLong("mtime");
                }
                fromUname = jsonObj.getString("from_uname");
                fromFace = jsonObj.getString("from_face");
                type = jsonObj.getInt("type");
                if (jsonObj.has("terminal")) {
                    terminal = jsonObj.getInt("terminal");
                }
                if (jsonObj.has("is_withdraw")) {
                    isWithdraw = jsonObj.getInt("is_withdraw");
                }
                // 附加字段
                String typeData = jsonObj.getString("type_data");
                // A type_data of the literal "false" means no attachments; any other value must
                // parse as a JSON array.
                if (typeData != null && !typeData.equals("false")) {
                    JSONArray jsonArray = new JSONArray(typeData);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // This local shadows the field, which is why the message type is read
                        // below as this.type; that field was already set from "type" above, so the
                        // workflow branch can choose on it.
                        String type = jsonObject.getString("type");
                        // Entries are handled in order: pictures and files accumulate, while
                        // single-valued fields such as sharedSource, audio or cloudFile keep the
                        // last matching entry.
                        if (type.equals("image")) {
                            attachPictures.add(new AttachPic(jsonObject));
                        } else if (type.equals("file")) {
                            attachFiles.add(new AttachFile(jsonObject));
                        } else if (type.equals("share")) {
                            jsonObject = jsonObject.getJSONObject("value");
                            sharedSource = new SharedSource(jsonObject.getInt("relevancy"), jsonObject.getInt("reltype"));
                        } else if (type.equals("voice")) {
                            jsonObject = jsonObject.getJSONObject("value");
                            audio = new ZYAudio(jsonObject);
                        } else if (type.equals("cloud_file")) {
                            //云盘处理
                            BooleanSerializer booleanSerializer = new BooleanSerializer();
                            // The cloud node is parsed from the entry's "data" string with
                            // BooleanSerializer registered for both Boolean and boolean, so boxed
                            // and primitive flags go through the same adapter.
                            cloudFile = new GsonBuilder().
                                    registerTypeAdapter(
                                            Boolean.class,
                                            booleanSerializer).registerTypeAdapter(
                                    boolean.class,
                                    booleanSerializer).create().fromJson(jsonObject.getString("data"), CloudNode.class);
                        } else if (type.equals("workflow")) {
                            cardType = CARD_TYPE_WORKFLOW;
                            // For a common message the approval card's template name replaces the
                            // text content; for a tip message the notification card builds the
                            // content from fromUname, read before this loop. Other message types
                            // leave content as it was, though cardType is still set.
                            if (this.type == TYPE_COMMON) {
                                //审批处理
                                JSONObject cardJsonNode = jsonObject.getJSONObject("data");
                                approval = new PLCardApproval(cardJsonNode);
                                content = approval.getDisplayTemplateName();
                            } else if (this.type == TYPE_TIP) {
                                notificationApproval = new PLCardNotificationApproval(jsonObject.getJSONObject("data"));
                                //解析审批状态
                                if (jsonObject.has("approval_status")) {
                                    // approval_status is optional; when absent setApprovalAction
                                    // is not called.
                                    notificationApproval.setApprovalAction(jsonObject.getInt("approval_status"));
                                }
                                content = notificationApproval.genDisplayOnMsgGroupContent(fromUname);
                            }
                        } else if (CARD_TYPE_LIGHT_APP.equals(type)) {
                            //轻应用-维修卡片处理
                            cardType = CARD_TYPE_LIGHT_APP;
                            repairAppCard = new RepairAppCard(jsonObject.getJSONObject("value"));
                        } else if (type.equals("light_app_card")) {
                            lightAppCard = GsonParseUtil.parse(jsonObject.getString("value"), LightAppCard.class);
                        }
                    }
                }
                // Keeps the whole server object as text for getRealJsonString.
                jsonString = jsonObj.toString();

            }
        } catch (Exception ex) {
            throw new JSONException(ex.getMessage());
        }
    }

    public ZYAudio getAudio() {
        return audio;
    }

    public void setAudio(ZYAudio audio) {
        this.audio = audio;
    }

    /**
     * Always returns the stored avatar, unlike getFromFace, which may substitute a terminal icon.
     */
    public String getUserface() {
        return fromFace;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getListId() {
        return listId;
    }

    public void setListId(int listId) {
        this.listId = listId;
    }

    //cloulFile
    public CloudNode getCloudFile() {
        return cloudFile;
    }

    public void setCloudFile(CloudNode cloudFile) {
        this.cloudFile = cloudFile;
    }

    public String getFromFace() {
        // A phone or PC terminal yields a drawable reference built from
        // LoadImageUtil.PREFIX_DRAWABLE and the resource id; any other terminal value, including
        // TERMINAL_NONE, returns the stored avatar.
        if (terminal == TERMINAL_PHONE) {
            return LoadImageUtil.PREFIX_DRAWABLE + R.drawable.default_icon_phone;
        } else if (terminal == TERMINAL_PC) {
            return LoadImageUtil.PREFIX_DRAWABLE + R.drawable.default_icon_pc;
        }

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
        // A withdrawn message never shows its stored content: the withdraw format string gets the
        // localized "you" when the current user sent it, and the sender's name otherwise.
        if (isWithdraw != 0) {
            Context context = App.getAppContext();
            if (App.getCurrentUser().getId() == fromUid) {
                return context.getString(R.string.withdraw_one_message_fromat,
                        context.getString(R.string.you));
            }

            return context.getString(R.string.withdraw_one_message_fromat, fromUname);
        }
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getMtime() {
        return mtime;
    }

    public void setMtime(long mtime) {
        // The argument goes through DatetimeUtil.processTimeToPhpTime before it is stored, so
        // getMtime can return a value different from the one passed in; the JSON constructor
        // stores mtime as given.
        this.mtime = DatetimeUtil.processTimeToPhpTime(mtime);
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

    public int getTerminal() {
        return terminal;
    }

    public void setTerminal(int terminal) {
        this.terminal = terminal;
    }

    public int getWithdrawValue() {
        return isWithdraw;
    }

    public void setWithdrawValue(int isWithdraw) {
        this.isWithdraw = isWithdraw;
    }

    public boolean isWithdraw() {
        // Any non-zero is_withdraw counts as withdrawn; setWithdraw writes only 1 or 0.
        return isWithdraw != 0;
    }

    public void setWithdraw(boolean isWithdraw) {
        this.isWithdraw = isWithdraw ? 1 : 0;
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
        return jsonString;
    }

    public void setRealJsonString(String jsonString) {
        this.jsonString = jsonString;
    }

    public int getAudioReadState() {
        return audioReadState;
    }

    public void setAudioReadState(int audioReadState) {
        this.audioReadState = audioReadState;
    }

    public RepairAppCard getRepairAppCard() {
        return repairAppCard;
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

    public void setNotificationApproval(PLCardNotificationApproval notificationApproval) {
        this.notificationApproval = notificationApproval;
    }

    public String toTempJsonString() {
        // Only @Expose fields are written, further filtered by GsonExclusion.instance, so approval
        // cards, jsonString, audioReadState and cardType never appear in the output.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .setExclusionStrategies(GsonExclusion.instance)
                .create();
        return gson.toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;

        if (o instanceof PersonalLetter) {
            PersonalLetter personalLetter = (PersonalLetter) o;

            // Letters match when messageId is equal, which includes both being 0. Failing that,
            // they match only when the other's cacheMessageId is negative and identical to this
            // one. For example, messageIds 10 and 0 with cacheMessageId -3 on both are equal,
            // while cacheMessageId 5 on both with different messageIds is not.
            if (personalLetter.messageId == this.messageId) {
                return true;
            } else if (personalLetter.cacheMessageId < 0 && personalLetter.cacheMessageId == this.cacheMessageId) {
                return true;
            }
        }

        return false;
    }


    @Override
    public int compare(PersonalLetter lhs, PersonalLetter rhs) {
        // Orders ascending by messageId, so ids 5 and 9 give -1 and sorting puts 5 first; the
        // instance the method is called on plays no part.
        if (lhs.getMessageId() > rhs.getMessageId()) {
            return 1;
        } else if (lhs.getMessageId() < rhs.getMessageId()) {
            return -1;
        } else {
            return 0;
        }


    }
}
