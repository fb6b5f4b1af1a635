/*
 * Logs a user in against the auth module and turns the reply into a LoginInfo.
 */
package com.talnetec.ixvaren.ui.home.app.education.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.talnetec.ixvaren.ui.home.app.education.model.LoginInfo;

public class AuthBiz extends EducationBiz {

	private static final String MODULE_NAME = "auth-service/auth/";

	public static LoginInfo login(String userNumber, String passwd)
			throws BizFailure, ZYException {
		// Sends {"username":…,"passwd":…} as a signed body POST. A rejected login surfaces as
		// BizFailure and a transport problem as ZYException, both from EducationBiz.
		JsonElement resp = post(MODULE_NAME, "login", "username", userNumber,
				"passwd", passwd);
		return new GsonBuilder().create().fromJson(resp, LoginInfo.class);
	}

}
