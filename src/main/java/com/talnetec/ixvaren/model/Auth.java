/*
 * Both fields are set once in the constructor and never changed afterwards. Gson writes or reads
 * them under the "token" and "user" keys.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

/**
 * 登录(或注册)成功后的授权信息:令牌及当前用户
 */
public class Auth extends BaseModel {

	private static final long serialVersionUID = 1L;

	@SerializedName("token")
	private String token;
	@SerializedName("user")
	private User user;

	public Auth(String token, User user) {
		this.token = token;
		this.user = user;
	}

	public String getToken() {
		return token;
	}

	public User getUser() {
		return user;
	}
}
