/*
 * Gson-mapped group record whose identity in equals is group_id alone. getLogo resolves the stored
 * logo against the upload storage address, setCtime converts the time it is given, and
 * toJsonString writes the object back to JSON with nulls included.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.java.utils.DatetimeUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.AppConfig;

public class Group extends BaseModel {

    private static final long serialVersionUID = 1L;

    @SerializedName("group_id")
    private int mId;

    @SerializedName("group_name")
    private String mName;

    @SerializedName("logo")
    private String mLogo;

    @SerializedName("remark")
    private String mRemark;

    @SerializedName("creator")
    private int mCreator;

    @SerializedName("ctime")
    private long mCtime;

    @SerializedName("bulletin")
    private String mBulletin;

    @SerializedName("weibo_count")
    private int mWeiboCount;

    @SerializedName("ctrl_state")
    private int mCtrlState;

    @SerializedName("creator_face")
    private String mCreatorFace;

    @SerializedName("creator_name")
    private String mCreatorName;

    @SerializedName("person_count")
    private int mPersonCount;

    private boolean isSelected;

    public Group() {

    }

    public Group(int id) {
        this.mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Values that StringUtil.isUrl accepts come back unchanged; anything else is appended to
     * AppConfig.SERVER_STORAGE_UPLOAD_URL. A null logo is also appended, and string concatenation
     * turns it into the text "null".
     */
    public String getLogo() {
        if (StringUtil.isUrl(mLogo))
            return mLogo;
        return AppConfig.SERVER_STORAGE_UPLOAD_URL + mLogo;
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

    public int getCreator() {
        return mCreator;
    }

    public void setCreator(int creator) {
        this.mCreator = creator;
    }

    public long getCtime() {
        return mCtime;
    }

    public void setCtime(long ctime) {
        // Goes through DatetimeUtil.processTimeToPhpTime, while Gson fills mCtime directly and
        // skips this conversion.
        this.mCtime = DatetimeUtil.processTimeToPhpTime(ctime);
    }

    public String getBulletin() {
        return mBulletin;
    }

    public void setBulletin(String bulletin) {
        this.mBulletin = bulletin;
    }

    public int getWeiboCount() {
        return mWeiboCount;
    }

    public void setWeiboCount(int weiboCount) {
        this.mWeiboCount = weiboCount;
    }

    public int getCtrlState() {
        return mCtrlState;
    }

    public void setCtrlState(int ctrlState) {
        this.mCtrlState = ctrlState;
    }

    public String getCreatorFace() {
        return mCreatorFace;
    }

    public void setCreatorFace(String creatorFace) {
        this.mCreatorFace = creatorFace;
    }

    public String getCreatorName() {
        return mCreatorName;
    }

    public void setCreatorName(String creatorName) {
        this.mCreatorName = creatorName;
    }

    public int getPersonCount() {
        return mPersonCount;
    }

    public void setPersonCount(int personCount) {
        this.mPersonCount = personCount;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id is compared; a null or non-Group argument gives false.
        return o instanceof Group && ((Group) o).getId() == mId;
    }

    public String toJsonString() {
        Gson gson = new GsonBuilder().serializeNulls().create();
        return gson.toJson(this);
    }
}
