/*
 * Fetches the current user's web apps from "AppApi", identified by the user's code, with two
 * endpoint variants that share the same parsing into a List<ZyApp>.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.ZyApp;

import java.util.List;

public class AppBiz extends BaseBiz {

	public static final String MODULE_API = "AppApi";
	
	public static List<ZyApp> retrieveAllApps() throws BizFailure, ZYException{
		// App.getCurrentUser() must return a user here, or getCode() throws before any request is
		// sent.
		JsonElement response = request(MODULE_API, "getAllWebApp",
				"code", App.getCurrentUser().getCode());
		
		return new GsonBuilder().serializeNulls().create().fromJson(response,new TypeToken<List<ZyApp>>(){}.getType());
	}

	/**
	 * Identical to retrieveAllApps except for the server method name "getAllWebAppV1".
	 */
	public static List<ZyApp> retrieveAllAppsV1() throws BizFailure, ZYException{
		JsonElement response = request(MODULE_API, "getAllWebAppV1",
				"code", App.getCurrentUser().getCode());

		return new GsonBuilder().serializeNulls().create().fromJson(response,new TypeToken<List<ZyApp>>(){}.getType());
	}
	
}
