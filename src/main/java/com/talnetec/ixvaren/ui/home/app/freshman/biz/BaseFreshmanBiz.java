/*
 * Turns a module name and an action name into HTTP calls against the freshman server and unwraps
 * the JSON reply. The (m, a, token) overloads build the URL from SERVER_ROOT_URL, add access-token
 * and freshman-code headers, and pass control to the URL overloads. Those overloads check
 * connectivity, send the request through HttpUtil, log it and filter the status code. They then
 * hand the body to parseResponse, which returns the payload or throws BizFailure for business
 * errors. Timeouts become OperationTimeOutException, and other transport errors become
 * ZYException.
 */
package com.talnetec.ixvaren.ui.home.app.freshman.biz;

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
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.HashMap;

import okhttp3.Response;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * 接口访问封装，直接访问完成流程接口类
 */
public class BaseFreshmanBiz {

    /**
     * Read once from a string resource when the class first loads, so the App context must exist
     * by then. The URL builders append "Api/..." without a separator, so the value must end with
     * "/".
     */
    private static final String SERVER_ROOT_URL;

    static {
        SERVER_ROOT_URL = App.getAppContext().getString(R.string.freshman_server_root_url);
    }

    /**
     * Key names of the server's JSON reply envelope.
     */
    private static final String RESPONSE_RESULT = "result";
    private static final String RESPONSE_ERROR = "error";
    private static final String RESPONSE_CODE = "code";
    private static final String RESPONSE_MESSAGE = "message";

    /**
     * POST请求并且解析返回的JSON
     *
     * @return 返回解析得到的JSON数据
     * @throws ZYException 网络请求异常（包括超时等）
     * @throws BizFailure  业务错误
     */
    protected static JsonElement post(String m,
                                      String a,
                                      String access_token,
                                      Object... params) throws ZYException, BizFailure {
        HashMap<String, Object> headers = new HashMap<String, Object>();
        headers.put("access-token", access_token);
        // getCode is called on App.getCurrentUser() directly, so a current user must be set before
        // any request.
        headers.put("freshman-code", App.getCurrentUser().getCode());
        // params stay alternating name/value pairs and are sent as the request body.
        return post(buildPostUrl(m, a), headers, params);
    }

    protected static JsonElement post(String url, HashMap<String, Object> commParams, Object... params)
            throws ZYException, BizFailure {

        if (!NetworkDetector.isNetworkAvailable(App.getAppContext())) {
            throw new NetWorkNotAvailableException();
        }

        // Pairs are counted as name, value, for example ("code", qr) has length 2. This check runs
        // outside the try, so the IllegalArgumentException is not wrapped.
        if (params.length % 2 != 0) {
            throw new IllegalArgumentException("Invalid parameters count: " + params.length);
        }

        // logger msg.
        long time = System.currentTimeMillis();
        String request_tag = "REQUEST_" + time;
        String response_tag = "RESPONSE_" + time;

        App.Logger.e(request_tag, "URL=>" + url);

        try {
            Response httpRes = HttpUtil.post(url, commParams, params);

            int code = httpRes.code();
            App.Logger.e(response_tag, "RESPONSE_CODE=" + code);
            // The body is read in full before the status check, so error bodies are logged too.
            String responseJson = httpRes.body().string();
            App.Logger.e(response_tag, responseJson);

            // A 400 reply is still parsed, so its JSON code and message become a result or a
            // BizFailure. Any other non-200 status becomes a bare ZYException.
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_BAD_REQUEST) {
                return parseResponse(responseJson);
            } else {
                throw new ZYException();
            }
        } catch (SocketTimeoutException se) {
            App.Logger.e(response_tag, "request exception", se);
            throw new OperationTimeOutException(se);
        } catch (ConnectTimeoutException cte) {
            App.Logger.e(response_tag, "request exception", cte);
            throw new OperationTimeOutException(cte);
        } catch (IOException e) {
            App.Logger.e(response_tag, "request exception", e);
            throw new ZYException(e);
        } catch (Exception e) {
            App.Logger.e(response_tag, "request exception", e);
            if (e instanceof ZYException) {
                throw (ZYException) e;
            } else if (e instanceof BizFailure) {
                throw (BizFailure) e;
            } else {
                throw new ZYException(App.getAppContext().getString(R.string.opreation_failure));
            }
        }
    }


    /**
     * Same headers as post, but params are encoded into the query string instead of the body.
     */
    protected static JsonElement get(String m,
                                     String a,
                                     String access_token,
                                     Object... params) throws ZYException, BizFailure {
        HashMap<String, Object> headers = new HashMap<String, Object>();
        headers.put("access-token", access_token);
        headers.put("freshman-code", App.getCurrentUser().getCode());

        return get(buildGetUrl(m, a, params), headers);
    }


    protected static JsonElement get(String url, HashMap<String, Object> customHeaders)
            throws ZYException, BizFailure {

        if (!NetworkDetector.isNetworkAvailable(App.getAppContext())) {
            throw new NetWorkNotAvailableException();
        }

        App.Logger.e("RESULT_GET", "URL=>" + url);

        // A null header map becomes an empty one before it reaches HttpUtil.
        if (customHeaders == null)
            customHeaders = new HashMap<String, Object>();

        try {

            Response httpRes = HttpUtil.get(url, customHeaders);

            int resCode = httpRes.code();
            String result = httpRes.body().string();
            App.Logger.e("RESULT_GET", result);
            // Unlike post, GET accepts 200 and 404 and rejects 400.
            if (200 != resCode && 404 != resCode) {
                App.Logger.e("REQUET_GET", "RESPONSE_CODE=" + resCode);
                throw new ZYException();
            }

            return parseResponse(result);

        } catch (SocketTimeoutException se) {
            App.Logger.e("REQUET_GET", "request exception", se);
            throw new OperationTimeOutException(se);
        } catch (ConnectTimeoutException cte) {
            App.Logger.e("REQUET_GET", "request exception", cte);
            throw new OperationTimeOutException(cte);
        } catch (IOException e) {
            App.Logger.e("REQUET_GET", "request exception", e);
            throw new ZYException(e);
        } catch (Exception e) {
            App.Logger.e("REQUET_GET", "request exception", e);
            if (e instanceof ZYException) {
                throw (ZYException) e;
            } else if (e instanceof BizFailure) {
                throw (BizFailure) e;
            } else {
                throw new ZYException(App.getAppContext().getString(R.string.opreation_failure));
            }
        }
    }

    /**
     * Unwraps the reply envelope. With a success "code", it returns the "result" element, which is
     * null if that key is absent. With any other code, it throws BizFailure, using a localized
     * message for known codes and the server's "message" otherwise. With no "code" key, it returns
     * the whole object. Malformed JSON or missing fields become ZYException.
     */
    protected static JsonElement parseResponse(String responseJson)
            throws ZYException, BizFailure {

        try {
            // A reply that is not a JSON object, such as an array, throws here and ends up as
            // ZYException.
            JsonObject jResponse = new JsonParser().parse(responseJson).getAsJsonObject();

            if (jResponse.has(RESPONSE_ERROR)) {
                // An "error" key without a "code" key fails here and becomes ZYException.
                String code = jResponse.get(RESPONSE_CODE).getAsString();

                if (code.equals(AppConfig.CodeMsg.CODE_AUTH_ERROR) || code.equals(AppConfig.CodeMsg.CODE_AUTH_EXPIRE) || code.equals(AppConfig.CodeMsg.CODE_AUTH_INVALID_PHONE_PASSWORD)) {
                    Integer msgid = AppConfig.CodeMsg.codeMsgMap.get(code);
                    if (msgid != null) {
                        throw new BizFailure(App.getAppContext().getString(msgid));
                    }
                }
            }

            // An "error" reply whose code is not one of the three auth codes falls through to this
            // generic code handling.
            if (jResponse.has(RESPONSE_CODE)) {
                String code = jResponse.get(RESPONSE_CODE).getAsString();
                if (code.equals(AppConfig.CodeMsg.CODE_SUCCESS)) {
                    return jResponse.get(RESPONSE_RESULT);
                } else {
                    //TODO 根据需要的code进行过滤
                    String msg = jResponse.get(RESPONSE_MESSAGE).getAsString();

                    App.Logger.d("start city server message", "code: " + code
                            + " message: " + msg);

                    if (code.equals(AppConfig.CodeMsg.CODE_USER_NOT_EXIST) || code.equals(AppConfig.CodeMsg.CODE_AUTH_ERROR) || code.equals(AppConfig.CodeMsg.CODE_AUTH_EXPIRE) || code.equals(AppConfig.CodeMsg.CODE_AUTH_INVALID_PHONE_PASSWORD)
                            || code.equals(AppConfig.CodeMsg.CODE_LIMIT_ACCESS) || code.equals(AppConfig.CodeMsg.CODE_USER_NOTINIT) || code.equals(AppConfig.CodeMsg.CODE_ERROR_PASSWORD)
                            || code.equals(AppConfig.CodeMsg.CODE_ERROR_USERNAME) || code.equals(AppConfig.CodeMsg.CODE_ERROR_EMAIL_EXIST) || code.equals(AppConfig.CodeMsg.CODE_ERROR_COMPANYNAME)
                            || code.equals(AppConfig.CodeMsg.CODE_ERROR_CREATECOMPONY) || code.equals(AppConfig.CodeMsg.CODE_ERROR_COMPANY_SENDAPPLY) || code.equals(AppConfig.CodeMsg.CODE_ERROR_COMPANY_EXIST)) {
                        // Listed codes with no entry in codeMsgMap fall through to the server's
                        // own message.
                        Integer msgid = AppConfig.CodeMsg.codeMsgMap.get(code);
                        if (msgid != null) {
                            throw new BizFailure(App.getAppContext().getString(msgid));
                        }
                    }

                    throw new BizFailure(msg);
                }
            } else {
                // A reply without "code" is returned whole as the result.
                return jResponse.getAsJsonObject();
            }
        } catch (Exception e) {
            App.Logger.e("parseResponse", "parseResponse exception", e);
            if (e instanceof BizFailure) {
                throw (BizFailure) e;
            } else {
                throw new ZYException(e);
            }
        }

    }

    protected static String buildPostUrl(String m, String a) {
        String url = SERVER_ROOT_URL;
        // For example, m="CustomerOffline" and a="qrCode" give root +
        // "Api/CustomerOffline/qrCode".
        url += String.format("Api/%s/%s", m, a);
        return url;
    }

    protected static String buildGetUrl(String m, String a, Object... params) {
        String url = SERVER_ROOT_URL;
        url += String.format("Api/%s/%s", m, a);
        if (params != null && params.length != 0) {
            if (params.length % 2 != 0) {
                throw new IllegalArgumentException("Invalid parameters count: " + params.length);
            }
            String urlParams = "";

            // Pairs with a null name or value are skipped. Only values are URL-encoded as UTF-8,
            // so ("nodeId", "a b") adds "&nodeId=a+b".
            for (int i = 0; i < params.length; i += 2) {
                Object name = params[i];
                Object value = params[i + 1];
                if (name == null || value == null) {
                    continue;
                }
                try {
                    urlParams += "&" + name + "=" + URLEncoder.encode(value.toString(), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            if (urlParams.length() > 0) {
                // substring(1) drops the first "&". If every pair was skipped, no "?" is added.
                url = url + "?" + urlParams.substring(1, urlParams.length());
            }
        }

        return url;
    }

    public BaseFreshmanBiz() {

    }
}
