/*
 * Stores and reads back the open platform auth info. saveAuthInfo writes raw JSON under one key of
 * the default MMKV instance, and getAuthInfo reads that key and parses it into OPAuthInfo with
 * Gson.
 */
package cn.ixvaren.centerplatform.utils;

import cn.ixvaren.centerplatform.model.OPAuthInfo;

import com.google.gson.GsonBuilder;
import com.tencent.mmkv.MMKV;

/**
 * The open platform's auth info, kept as JSON in MMKV (initialised by OPConfig.init). An empty
 * value means signed out.
 */
public class OPCacheUtil {

    private static final String KEY_AUTH_INFO = "op_auth_info";

    public static void saveAuthInfo(String authInfoJson) {
        MMKV.defaultMMKV().encode(KEY_AUTH_INFO, authInfoJson);
    }

    public static OPAuthInfo getAuthInfo() {
        String authInfoJson = MMKV.defaultMMKV().decodeString(KEY_AUTH_INFO);
        // Both null (never saved) and "" count as no auth info, so callers get null instead of a
        // parse attempt.
        if (OPStringUtil.isEmpty(authInfoJson)) {
            return null;
        }
        // Malformed JSON is not caught here, so Gson's parse exception reaches the caller.
        return new GsonBuilder().create().fromJson(authInfoJson, OPAuthInfo.class);
    }
}
