/*
 * Wraps two server calls in the open oauth module: fetching an authorization code for a user and
 * organization, and checking a signature. Each one builds its endpoint URL, sends an empty header
 * map plus name/value parameter pairs through doRequest, and adapts the returned JSON element.
 */
package com.talnetec.ixvaren.dsbridge.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.api.biz.BaseBiz;

import java.util.HashMap;

/**
 * 开放平台授权
 */
public class OpenAuthBiz extends BaseBiz {

    private static final String MODULE_NAME = "oauth";

    /**
     * @param userId:
     * @param orgId:
     * @Title: requestAuthCode
     * @Description:获取授权码
     * @return: String | 含有code字段的JSON字符串
     */
    public static String requestAuthCode(int userId, int orgId) throws ZYException, BizFailure {

        // The response element is returned as JSON text, and callers parse its code field
        // themselves.
        return doRequest(null, true, buildRequestUrl(MODULE_NAME, "request_auth_code"),
                getHeaderMap(), "user_id", userId, "org_id", orgId).toString();
    }

    /**
     * @param appId    应用ID
     * @param appKey   应用密钥
     * @param nonce    一次性随机数
     * @param time     时间戳
     * @param url      授权地址
     * @param sign     签名
     * @param wap_type 处理平台
     * @Title: checkSign
     * @Description:验证签名
     * @return:true验证通过 false 验证失败
     */
    public static boolean checkSign(String appId, String appKey, String nonce, String time,
                                    String url, String sign, String wap_type) throws ZYException, BizFailure {

        // The server names differ from the Java ones: appId is sent as org_id, appKey as client_id
        // and time as timestamp.
        JsonElement jsonElement = doRequest(null, true, buildRequestUrl(MODULE_NAME, "check_sign"), getHeaderMap(),
                "org_id", appId, "client_id", appKey, "noncestr", nonce, "timestamp", time, "url", url, "signature", sign, "type", wap_type);

        // Gson reads the reply element as a boolean.
        return new GsonBuilder().create().fromJson(jsonElement, Boolean.class);
    }


    protected static HashMap<String, Object> getHeaderMap() {
        return new HashMap<>();
    }

    /**
     * For "oauth" and "check_sign" this gives SERVER_ROOT_URL + "index.php/open/oauth/check_sign",
     * so the root must end with a slash.
     */
    protected static String buildRequestUrl(String moduleName, String funcName) {
        String url = String.format("index.php/open/%s/%s", moduleName, funcName);
        url = AppConfig.SERVER_ROOT_URL + url;
        return url;
    }
}
