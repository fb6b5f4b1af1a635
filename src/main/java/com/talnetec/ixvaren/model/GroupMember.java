/*
 * Gson-mapped member entry in a group, holding the user's id, name, name pinyin, face, sex and
 * admin flag, with plain getters and setters and no logic.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

public class GroupMember extends BaseModel {

    @SerializedName("user_id")
    private int mUserId;

    @SerializedName("user_name")
    private String mUserName;

    @SerializedName("user_name_py")
    private String mUserNamePy;

    @SerializedName("user_face")
    private String mUserFace;

    @SerializedName("sex")
    private int mSex;

    /**
     * Kept as the raw int from JSON; getIsAdmin applies no true/false conversion, so callers must
     * interpret the value themselves.
     */
    @SerializedName("is_admin")
    private int mIsAdmin;

    public int getUserId() {
        return mUserId;
    }

    public void setUserId(int userId) {
        this.mUserId = userId;
    }

    public int getIsAdmin() {
        return mIsAdmin;
    }

    public void setIsAdmin(int isAdmin) {
        this.mIsAdmin = isAdmin;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    public String getUserFace() {
        return mUserFace;
    }

    public void setUserFace(String userFace) {
        this.mUserFace = userFace;
    }

    public String getUserNamePy() {
        return mUserNamePy;
    }

    public void setUserNamePy(String userNamePy) {
        this.mUserNamePy = userNamePy;
    }

    public int getSex() {
        return mSex;
    }

    public void setSex(int sex) {
        this.mSex = sex;
    }
}
