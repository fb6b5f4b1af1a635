/*
 * Exchanges a user's code and password for an OAuth2 Token using the password grant.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.android.utils.Installation;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.Token;
import com.talnetec.ixvaren.model.User;

public class Oauth2Biz extends BaseBiz {
	public static final String MODULE_OAUTH = "Oauth2";

	public static Token accessToken(User user)
			throws BizFailure, ZYException {
		// Sends the client credentials, the user's code as username, the password and this
		// installation's device id from Installation.id, then Gson parses the response into a
		// Token.
		JsonElement response = request(
				MODULE_OAUTH, 
				"access_token", 
				"client_id", "YOUR_CLIENT_ID", 
				"client_secret", "YOUR_CLIENT_SECRET", 
				"grant_type", "password", 
				"username", user.getCode(),
				"password", user.getPassword(), 
				"device_id",
				Installation.id(App.getAppContext()));	
		
		Gson gson = new GsonBuilder()
			.serializeNulls()
			.create();

		return gson.fromJson(response, Token.class);
	}
}
