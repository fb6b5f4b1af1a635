/*
 * Describes one user who liked a post, with Gson mapping the id, uid, username and face keys onto
 * the m-prefixed fields.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

public class WeiboLikedUser extends BaseModel {
	@SerializedName("id")
	private int mId;
	@SerializedName("uid")
	private int mUid;
	@SerializedName("username")
	private String mUserName;
	@SerializedName("face")
	private String mFace;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public int getUid() {
		return mUid;
	}

	public void setUid(int uid) {
		this.mUid = uid;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		this.mUserName = userName;
	}

	public String getFace() {
		return mFace;
	}

	public void setFace(String face) {
		this.mFace = face;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof WeiboLikedUser) {
			WeiboLikedUser weiboLikedUser = (WeiboLikedUser) o;
			return weiboLikedUser.mId == mId;
		}
		return false;
	}
}
