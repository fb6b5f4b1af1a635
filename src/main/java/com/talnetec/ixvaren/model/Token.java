/*
 * Holds one access token string, filled by Gson from "access_token"; it is null when the key is
 * absent.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

/**
 * 授权服务返回的访问令牌
 */
public class Token extends BaseModel {

	private static final long serialVersionUID = 1L;

	@SerializedName("access_token")
	private String accessToken;

	public String getAccessToken() {
		return accessToken;
	}
}
