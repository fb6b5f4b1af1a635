/*
 * Sends calls to the configured server and turns each reply into its JSON "data" element or an
 * exception. request pairs the varargs into form parameters, adds a bearer Authorization header
 * from the cached auth info, resolves the path with builedUrl and posts the form through
 * OPHttpClient. A 401 first goes to processTokenError, which notifies the auth-invalid callback,
 * and then raises OPTokenException. 200 and 400 go to parseResponse, and other statuses and
 * failures become OPException.
 */
package cn.ixvaren.centerplatform.utils.http;

import cn.ixvaren.centerplatform.R;
import cn.ixvaren.centerplatform.config.OPConfig;
import cn.ixvaren.centerplatform.exceptions.OPException;
import cn.ixvaren.centerplatform.exceptions.OPLogicException;
import cn.ixvaren.centerplatform.exceptions.OPTokenException;
import cn.ixvaren.centerplatform.utils.OPCacheUtil;
import cn.ixvaren.centerplatform.utils.UrlUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

class BaseOPBiz {
    /**
     * Arguments alternate key, value: ("client_type", "h5") becomes the form field client_type=h5.
     * An odd count throws IllegalArgumentException before any network work.
     */
    public static JsonElement request(String url, HashMap<String, String> headers, Object... params) throws OPTokenException, OPLogicException, OPException {
        if (params.length % 2 != 0) {
            throw new IllegalArgumentException("Invalid parameters count: " + params.length);
        }
        HashMap<Object, Object> postParams = new HashMap<>();
        for (int i = 0; i < params.length; i = i + 2) {
            postParams.put(params[i], params[i + 1]);
        }
        if (headers == null) {
            headers = new HashMap<>();
        }
        // 默认auth信息
        if (OPCacheUtil.getAuthInfo() != null) {
            headers.put("Authorization", "bearer " + OPCacheUtil.getAuthInfo().getAccessToken());
        }
        OPHttpResponse response = null;
        try {
            response = new OPHttpClient()
                    .url(builedUrl(url))
                    .headers(headers)
                    .params(postParams)
                    .request();
            int httpCode = response.getCode();
            if (httpCode == 401) {// token error
                processTokenError(response.getBody());
                throw new OPTokenException();
            } else if (httpCode == 200 || httpCode == 400) {// ok
                return parseResponse(response.getBody());
            } else {// error
                throw new OPException("HTTP STATUS CODE = " + httpCode);
            }
        } catch (Exception e) {
            if (e instanceof OPException) {
                throw (OPException) e;
            } else if (e instanceof SocketTimeoutException || e instanceof ConnectException) {
                throw new OPException(OPConfig.getInstance().getContext().getString(R.string.op_socket_timeout_error_message), e);
            } else {
                throw new OPException(e);
            }
        }
    }


    protected static JsonElement parseResponse(String jsonResult) throws OPException {
        JsonObject resultJson = new JsonParser().parse(jsonResult).getAsJsonObject();
        // Only a code of 0 is treated as failure; a missing data member makes the result null.
        int code = resultJson.get("code").getAsInt();
        if (code == 0) { // logic error
            String errorMessage = resultJson.get("message").getAsString();
            throw new OPException(errorMessage);
        }
        return resultJson.get("data");
    }

    public static String builedUrl(String url) {
        return UrlUtils.buildUrl(OPConfig.getInstance().getOpServerHost(), url);
    }


    private static void processTokenError(String jsonResult) {
        // Stays null when the body is not JSON or has no message, and the callback then receives
        // null.
        String errorMessage = null;
        try {
            errorMessage = new JsonParser().parse(jsonResult).getAsJsonObject().get("message").getAsString();
        } catch (Exception e) {
            // do nothing
        }
        OPConfig.OPAuthInvalidCallback callback = OPConfig.getInstance().getOpAuthInvalidCallback();
        if (callback != null) {
            callback.onAuthInvalid(errorMessage);
        }
    }
}
