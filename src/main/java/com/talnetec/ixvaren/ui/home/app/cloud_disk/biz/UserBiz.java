/*
 * Handles sign-in for the cloud disk: each login variant returns the token member of the response,
 * and the one-argument form is the one MyCloudFileActivity uses to get its session token.
 * checkFile sends a key to the fileKey action without a session token and reads the result as a
 * boolean.
 */
package com.talnetec.ixvaren.ui.home.app.cloud_disk.biz;

import cn.ixvaren.centerplatform.utils.OPCacheUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.JsonElement;

public class UserBiz extends BaseCloudDiskBiz {
    private static final String MODULE_NAME = "user";

    public static String login(String userName,
                               String password) throws BizFailure, ZYException {
        // A null token still puts an x-session-token entry, with a null value, into the header
        // map.
        JsonElement result = post(MODULE_NAME, "login",
                null, "username", userName, "password", password);
        return result.getAsJsonObject().get("token").getAsString();
    }

    // the passed token is not used; the cached open platform access token is sent instead
    public static String login(String token) throws BizFailure, ZYException {
        String url = SERVER_ROOT_URL + "api/User/openTokenInfo?token=" + OPCacheUtil.getAuthInfo().getAccessToken();
        JsonElement result = get(url, null);
        return result.getAsJsonObject().get("token").getAsString();
    }

    public static boolean checkFile(String key) throws BizFailure,
            ZYException {
        JsonElement result = get(MODULE_NAME, "fileKey", null, "key", key);
        return result.getAsBoolean();
    }
}
