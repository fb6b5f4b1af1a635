/*
 * Wraps the User found under the "user" key; it is null when the response lacks that key.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

/**
 * 用户详细资料(UserApi/detail)
 */
public class UserDetail extends BaseModel {

	private static final long serialVersionUID = 1L;

	@SerializedName("user")
	private User user;

	public User getUser() {
		return user;
	}
}
