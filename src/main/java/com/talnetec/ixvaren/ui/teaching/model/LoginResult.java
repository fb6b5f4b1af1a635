/*
 * Holds a login response as read through Gson: a token and a TUser1, mapped from the JSON keys
 * token and user.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import com.google.gson.annotations.SerializedName;

public class LoginResult {
	@SerializedName("token")
	private String token;
	@SerializedName("user")
	private TUser1 user;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public TUser1 getUser() {
        return user;
    }

    public void setUser(TUser1 user) {
        this.user = user;
    }
}
