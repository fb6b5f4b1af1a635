/*
 * Manages the blacklist through "BlackApi". The list call maps the users to User objects and
 * returns them as BaseModels, while add and remove send the user code as "black_code" and ignore
 * the result.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.User;

import java.util.List;

public class BlacklistBiz extends BaseBiz {

	private static final String MODULE_NAME = "BlackApi";

	/**
	 * 获取黑名单
	 */
	public static List<BaseModel> getBlacklistUsers() throws ZYException, BizFailure {
		JsonElement response = request(MODULE_NAME, "getList");
		
		// The elements are built as User through the TypeToken, and Gson's generic return lets the
		// result be assigned to List<BaseModel>.
		return new GsonBuilder().create().fromJson(response, new TypeToken<List<User>>(){}.getType());
	}

	public static void addBlacklist(String userCode) throws ZYException, BizFailure {
		// The result is discarded; the call only fails through the exceptions thrown by request().
		request(MODULE_NAME, "addBlack",
				"black_code", userCode);
	}

	public static void removeBlacklist(String userCode) throws ZYException, BizFailure {
		request(MODULE_NAME, "removeBlack",
				"black_code", userCode);
	}
}
