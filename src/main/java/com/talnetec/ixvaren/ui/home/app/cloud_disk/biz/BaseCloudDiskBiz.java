/*
 * Shared HTTP layer for the cloud-disk service: post and get build a URL from SERVER_ROOT_URL,
 * send the session token as an x-session-token header, log request and response, and hand the body
 * to parseResponse. Failures are folded into the app's exceptions: no network gives
 * NetWorkNotAvailableException, socket or connect timeouts give OperationTimeOutException, other
 * I/O errors and unaccepted status codes give ZYException, and server error codes give BizFailure.
 * Subclasses call the module/action overloads; the url/header overloads take a full URL.
 */
package com.talnetec.ixvaren.ui.home.app.cloud_disk.biz;

import cn.ixvaren.android.utils.NetworkDetector;
import cn.ixvaren.android.utils.http.HttpUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.NetWorkNotAvailableException;
import cn.ixvaren.exceptions.OperationTimeOutException;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import okhttp3.Response;

import org.apache.http.conn.ConnectTimeoutException;

public class BaseCloudDiskBiz {
    private static final String RESPONSE_RESULT = "result";
    private static final String RESPONSE_ERROR = "error";
    private static final String RESPONSE_MESSAGE = "message";
    private static final String RESPONSE_CODE = "code";
    protected static final String SERVER_ROOT_URL = AppConfig.CLOUD_DISK_SERVER_ROOT_URL;

    /**
     * Parameters are flat key/value pairs, e.g. ("nodeId", 5, "type", "public") is two fields,
     * passed to HttpUtil.post unchanged rather than put into the URL.
     */
    protected static JsonElement post(String moduleName, String actionName,
                                      String token, Object... params) throws ZYException, BizFailure {

        HashMap<String, Object> headers = new HashMap<String, Object>();
        headers.put("x-session-token", token);
        String url = buildPostUrl(moduleName, actionName);
        return post(url, headers, params);
    }

    protected static JsonElement post(String url, HashMap<String, Object> headers, Object... params) throws ZYException, BizFailure {
        if (!NetworkDetector.isNetworkAvailable(App.getAppContext()))
            throw new NetWorkNotAvailableException();

        // An odd count such as three arguments cannot form pairs and is rejected before the
        // request is sent.
        if (params.length % 2 != 0) {
            throw new IllegalArgumentException(
                    "Invalid parameters count: " + params.length);
        }

        // Both log tags share one millisecond timestamp, so a request and its response lines can
        // be matched in the log.
        long currentTime = System.currentTimeMillis();
        String requestId = "REQUEST_" + currentTime;
        String responseId = "RESPONSE_" + currentTime;
        App.Logger.e(requestId, "URL=>" + url);
        try {
            Response response = HttpUtil.post(url, headers, params);
            int responseCode = response.code();
            App.Logger.e(responseId, "RESPONSE_CODE=" + responseCode);
            String rawResponseText = response.body().string();
            App.Logger.e(responseId, rawResponseText);

            // 400 is let through alongside 200, so its body is still parsed and a server error
            // code in it becomes a BizFailure; any other status becomes a bare ZYException.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_BAD_REQUEST)
                throw new ZYException();

            return parseResponse(rawResponseText);
        } catch (SocketTimeoutException e) {
            App.Logger.e(responseId, "request exception", e);
            throw new OperationTimeOutException(e);
        } catch (ConnectTimeoutException e) {
            App.Logger.e(responseId, "request exception", e);
            throw new OperationTimeOutException(e);
        } catch (IOException e) {
            App.Logger.e(responseId, "request exception", e);
            throw new ZYException(e);
        } catch (Exception e) {
            App.Logger.e(responseId, "request exception", e);

            if (e instanceof ZYException)
                throw (ZYException) e;

            if (e instanceof BizFailure)
                throw (BizFailure) e;

            throw new ZYException(App.getAppContext().getString(R.string.opreation_failure));
        }
    }

    /**
     * Unlike post, the pairs go into the query string via buildGetUrl, which also drops any pair
     * with a null half.
     */
    protected static JsonElement get(String moduleName, String actionName,
                                     String token, Object... params) throws ZYException, BizFailure {
        HashMap<String, Object> headers = new HashMap<String, Object>();
        headers.put("x-session-token", token);
        String url = buildGetUrl(moduleName, actionName, params);
        return get(url, headers);
    }

    protected static JsonElement get(String url, HashMap<String, Object> headers) throws ZYException, BizFailure {
        if (!NetworkDetector.isNetworkAvailable(App.getAppContext()))
            throw new NetWorkNotAvailableException();

        long currentTime = System.currentTimeMillis();
        String requestId = "REQUEST_" + currentTime;
        String responseId = "RESPONSE_" + currentTime;
        App.Logger.e(requestId, "URL=>" + url);
        try {
            // A null header map is replaced by an empty one before HttpUtil.get.
            if (headers == null) {
                headers = new HashMap<String, Object>();
            }
            Response response = HttpUtil.get(url, headers);
            int responseCode = response.code();
            App.Logger.e(responseId, "RESPONSE_CODE=" + responseCode);
            String rawResponseText = response.body().string();
            App.Logger.e(responseId, rawResponseText);

            // For GET, 404 rather than 400 is accepted alongside 200, and its body is parsed like
            // a success.
            if (HttpURLConnection.HTTP_OK != responseCode && HttpURLConnection.HTTP_NOT_FOUND != responseCode)
                throw new ZYException();

            return parseResponse(rawResponseText);
        } catch (SocketTimeoutException e) {
            App.Logger.e(requestId, "request exception", e);
            throw new OperationTimeOutException(e);
        } catch (ConnectTimeoutException e) {
            App.Logger.e(requestId, "request exception", e);
            throw new OperationTimeOutException(e);
        } catch (IOException e) {
            App.Logger.e(requestId, "request exception", e);
            throw new ZYException(e);
        } catch (Exception e) {
            App.Logger.e(requestId, "request exception", e);

            if (e instanceof ZYException)
                throw (ZYException) e;

            if (e instanceof BizFailure)
                throw (BizFailure) e;

            throw new ZYException(App.getAppContext().getString(R.string.opreation_failure));
        }
    }

    /**
     * Parses the body as a JSON object and picks the outcome by code: CODE_SUCCESS returns the
     * result member, any other code becomes a BizFailure, and a body with no code member is
     * returned whole.
     */
    protected static JsonElement parseResponse(String rawResponseText) throws ZYException, BizFailure {
        try {
            JsonObject root = new JsonParser().parse(rawResponseText)
                    .getAsJsonObject();

            // An error member with one of the three auth codes becomes a BizFailure with a
            // localized message when codeMsgMap holds one; otherwise flow goes on to the code
            // check, which tests the same codes again.
            if (root.has(RESPONSE_ERROR)) {
                String code = root.get(RESPONSE_CODE).getAsString();
                if ((code.equals(AppConfig.CodeMsg.CODE_AUTH_ERROR) || code.equals(AppConfig.CodeMsg.CODE_AUTH_EXPIRE) || code.equals(AppConfig.CodeMsg.CODE_AUTH_INVALID_PHONE_PASSWORD))) {
                    Integer msgRes = AppConfig.CodeMsg.codeMsgMap.get(code);
                    if (msgRes != null) {
                        throw new BizFailure(App.getAppContext().getString(msgRes));
                    }
                }
            }

            if (root.has(RESPONSE_CODE)) {
                String code = root.get(RESPONSE_CODE).getAsString();
                if (code.equals(AppConfig.CodeMsg.CODE_SUCCESS)) {
                    return root.get(RESPONSE_RESULT);
                } else {
                    // A non-success code needs a message member; if it is absent the resulting
                    // exception is caught below and becomes a ZYException rather than a
                    // BizFailure.
                    String message = root.get(RESPONSE_MESSAGE).getAsString();
                    App.Logger.d("start city server message", "code: " + code + " message: " + message);
                    //针对部分错误码做特殊处理
                    if (code.equals(AppConfig.CodeMsg.CODE_USER_NOT_EXIST) || code.equals(AppConfig.CodeMsg.CODE_AUTH_ERROR) || code.equals(AppConfig.CodeMsg.CODE_AUTH_EXPIRE) || code.equals(AppConfig.CodeMsg.CODE_AUTH_INVALID_PHONE_PASSWORD) || code.equals(AppConfig.CodeMsg.CODE_LIMIT_ACCESS)
                            || code.equals(AppConfig.CodeMsg.CODE_USER_NOTINIT) || code.equals(AppConfig.CodeMsg.CODE_ERROR_PASSWORD) || code.equals(AppConfig.CodeMsg.CODE_ERROR_USERNAME) || code.equals(AppConfig.CodeMsg.CODE_ERROR_EMAIL_EXIST) || code.equals(AppConfig.CodeMsg.CODE_ERROR_COMPANYNAME)
                            || code.equals(AppConfig.CodeMsg.CODE_ERROR_CREATECOMPONY) || code.equals(AppConfig.CodeMsg.CODE_ERROR_COMPANY_SENDAPPLY) || code.equals(AppConfig.CodeMsg.CODE_ERROR_COMPANY_EXIST)) {
                        Integer msgRes = AppConfig.CodeMsg.codeMsgMap.get(code);
                        if (msgRes != null) {
                            throw new BizFailure(App.getAppContext().getString(msgRes));
                        }
                    }
                    // Codes without a mapped string, for example a listed code missing from
                    // codeMsgMap, fall back to the server's own message.
                    throw new BizFailure(message);
                }
            } else {
                return root.getAsJsonObject();
            }
        } catch (Exception e) {
            App.Logger.e("parseResponse", "parseResponse exception", e);
            if (e instanceof BizFailure)
                throw (BizFailure) e;

            throw new ZYException(e);
        }
    }

    protected static String buildPostUrl(String moduleName, String actionName) {
        // For module file and action list this yields SERVER_ROOT_URL followed by api/file/list;
        // no slash is inserted, so the root must end with one.
        return SERVER_ROOT_URL + String.format("api/%s/%s", moduleName, actionName);
    }

    protected static String buildGetUrl(String moduleName, String actionName,
                                        Object... params) {
        String url = SERVER_ROOT_URL
                + String.format("api/%s/%s", moduleName, actionName);

        if (params != null && params.length != 0) {
            if (params.length % 2 != 0) {
                throw new IllegalArgumentException(
                        "Invalid parameters count: " + params.length);
            }

            // pairs with a null key or value are skipped
            String queryString = "";
            // Keys and values are appended in their string form; e.g. ("a", 1, "b", null, "c",
            // "x") gives &a=1&c=x, which is trimmed below to a=1&c=x.
            for (int i = 0; i < params.length; i += 2) {
                if (params[i] != null && params[i + 1] != null)
                    queryString += "&" + params[i] + "=" + params[i + 1];
            }

            if (queryString.length() > 0)
                queryString = queryString.substring(1, queryString.length());

            // If every pair was skipped the query is empty and the URL is returned without a
            // question mark.
            if (queryString.length() > 0)
                return url += "?" + queryString;
        }

        return url;
    }
}
