package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

/**
 * 关注我的用户(Friendships/followers),以id分页
 */
public class FollowerUser extends BaseModel {

	private static final long serialVersionUID = 1L;

	@SerializedName("id")
	private int id;
	@SerializedName("user_id")
	private int userId;
	@SerializedName("code")
	private String code;
	@SerializedName("user_name")
	private String userName;
	@SerializedName("user_face")
	private String userFace;
	@SerializedName("user_name_py")
	private String py;
	@SerializedName("sex")
	private int sex;

	public int getId() {
		return id;
	}

	public int getUserId() {
		return userId;
	}

	public String getCode() {
		return code;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserFace() {
		return userFace;
	}

	public String getPy() {
		return py;
	}

	public int getSex() {
		return sex;
	}
}
