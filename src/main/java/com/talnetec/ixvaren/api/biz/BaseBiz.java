/*
 * Provides the shared HTTP layer for the API classes. Every request overload ends in the
 * six-argument request, which fills in default headers and builds the URL from a module and a
 * method name. doRequest then checks connectivity, appends "from" and, if wanted, the access
 * token, posts the call, turns HTTP status codes into exceptions and passes the body to
 * parseResponse. parseResponse unwraps the server envelope: a success code yields "result", while
 * any other code becomes a BizFailure carrying a local or server message. upload follows the same
 * status and parse path for multipart posts, and getVersionDescription returns the raw body of a
 * plain POST.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.android.utils.NetworkDetector;
import cn.ixvaren.android.utils.http.HttpUtil;
import cn.ixvaren.android.utils.http.model.FormFile;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.NetWorkNotAvailableException;
import cn.ixvaren.exceptions.OperationTimeOutException;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.apache.http.conn.ConnectTimeoutException;

public class BaseBiz {


	public static final String VALUE_ACCEPT = "application/json,text/plain,*/*";
	/**
	 * Static state shared by every request: when set, it is sent as the app-id header unless the
	 * caller's header already has one.
	 */
	public static String CURRENT_APP_ID;

	public static final int DEFAULT_PAGE_COUNT = 20;
	public static final int DEFAULT_PAGE_COUNT_10 = 10;

	public static final String HEADER_KEY_CLIENT_PLATFORM = "client-platform";

	public static final String HEADER_KEY_APP_ID = "app-id";

	public static final String HEADER_KEY_CLIENT_VERSION = "client-version";

	public static final String HEADER_ACCEPT = "Accept";

	protected static JsonElement request(String moduleName, String methodName,
			Object... params) throws BizFailure, ZYException {
		// Uses the default client, adds the token and starts with an empty header map.
		return request(null, true, moduleName, methodName, null, params);
	}

	protected static JsonElement request(String moduleName, String methodName,
			HashMap<String, Object> header, Object... params)
			throws BizFailure, ZYException {
		return request(null, true, moduleName, methodName, header, params);
	}

	protected static JsonElement request(OkHttpClient client,
			String moduleName, String methodName,
			HashMap<String, Object> header, Object... params)
			throws BizFailure, ZYException {
		return request(client, true, moduleName, methodName, header, params);
	}

	protected static JsonElement request(OkHttpClient client,
			boolean addAccessToken, String moduleName, String methodName,
			HashMap<String, Object> header, Object... params)
			throws BizFailure, ZYException {

		// A header map passed in by the caller is changed in place, since the defaults below are
		// put into that map.
		if (header == null) {
			header = new HashMap<String, Object>();
		}

		// A caller's app-id takes precedence, while the platform, version and Accept values always
		// overwrite whatever the caller set.
		if (!header.containsKey(HEADER_KEY_APP_ID) && CURRENT_APP_ID != null) {
			header.put(HEADER_KEY_APP_ID, CURRENT_APP_ID);
		}

		header.put(HEADER_KEY_CLIENT_PLATFORM, "android");

		header.put(HEADER_KEY_CLIENT_VERSION, App.getVersionCode());
		
		header.put(HEADER_ACCEPT, VALUE_ACCEPT);

		// For example, module "BlackApi" and method "getList" give SERVER_ROOT_URL +
		// "index.php/api/BlackApi/getList".
		String requestUrl = buildRequestUrl(moduleName, methodName);

		return doRequest(client, addAccessToken, requestUrl, header, params);
	}

	protected static JsonElement doRequest(OkHttpClient client,
			boolean addAccessToken, String requestUrl,
			HashMap<String, Object> header, Object... params)
			throws ZYException, BizFailure {

		// Connectivity is checked first, so an offline device gets NetWorkNotAvailableException
		// even when the parameters are malformed.
		if (!NetworkDetector.isNetworkAvailable(App.getAppContext())) {
			throw new NetWorkNotAvailableException();
		}

		// params are flat name/value pairs, and an odd count such as ("sn") throws. This runs
		// outside the try, so the IllegalArgumentException is not turned into a ZYException.
		if (params.length % 2 != 0) {
			throw new IllegalArgumentException("Invalid parameters count: "
					+ params.length);
		}

		// A shared timestamp suffix pairs the request log line with its response lines.
		long logSuffix = System.currentTimeMillis();
		String requestLogTag = "REQUEST_" + logSuffix;
		String responseLogTag = "RESPONSE_" + logSuffix;

		App.Logger.e(requestLogTag, "URL=>" + requestUrl);

		String token = AppLocalCache.getToken();
		Object[] realParam;
		// add token to parameters
		if (addAccessToken && !StringUtil.isEmpty(token)) {
			realParam = HttpUtil.buildFromParams(params, "from", "2",
					"access_token", token);

		} else {
			realParam = HttpUtil.buildFromParams(params, "from", "2");
		}
		String responseString;
		try {
			Response response = HttpUtil.post(client, requestUrl, header,
					realParam);
			int responseCode = response.code();
			App.Logger.e(responseLogTag, "RESPONSE_CODE=" + responseCode);
			// The body is read before the status check, so it is logged even for error responses.
			responseString = response.body().string();
			App.Logger.e(responseLogTag, responseString);
			// A 401 becomes an auth BizFailure. Both 200 and 400 go to parseResponse because the
			// envelope in the body carries the error code, and any other status raises a plain
			// ZYException.
			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new BizFailure(App.getAppContext().getString(
						R.string.auth_failure));
			} else if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_BAD_REQUEST) {// 如果404等状态码时，认为是服务器异常，抛到全局异常处理方法
				throw new ZYException();
			} else {
				return parseResponse(responseString);
			}

		} catch (SocketTimeoutException e) {
			App.Logger.e(responseLogTag, "request exception", e);
			throw new OperationTimeOutException(e);
		} catch (ConnectTimeoutException e) {
			App.Logger.e(responseLogTag, "request exception", e);
			throw new OperationTimeOutException(e);
		} catch (IOException e) {
			App.Logger.e(responseLogTag, "request exception", e);
			throw new ZYException(e);
		} catch (Exception e) {
			App.Logger.e(responseLogTag, "request exception", e);
			if (e instanceof ZYException) {
				throw (ZYException) e;
			} else if (e instanceof BizFailure) {
				throw (BizFailure) e;
			} else {
				throw new ZYException(App.getAppContext().getString(
						R.string.opreation_failure));
			}
		}
	}

	private static final String TAG_UPLOAD = "upload";

	protected static JsonElement upload(String apiUrl, FormFile file,
			Object... params) throws BizFailure, ZYException {

		return upload(apiUrl, file, null, params);
	}

	protected static JsonElement upload(String apiUrl, FormFile file,
			Map<String, Object> header, Object... params) throws BizFailure,
			ZYException {

		// Unlike doRequest, this path skips the network check and request()'s default headers, and
		// it sends the token whenever one is cached, even an empty one.
		String token = AppLocalCache.getToken();
		// add token to parameters
		Object[] realParam;
		if (token != null) {
			realParam = HttpUtil.buildFromParams(params, "access_token", token,
					"from", "2");
		} else {
			realParam = HttpUtil.buildFromParams(params, "from", "2");
		}
		String responseString;
		try {
			Response response = HttpUtil.upload(apiUrl, file, header,
					realParam);
			int responseCode = response.code();
			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) { // authentication failed
				App.Logger.e(TAG_UPLOAD, "RESPONSE_CODE=" + responseCode);
				throw new BizFailure(App.getAppContext().getString(
						R.string.auth_failure));
			} else if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_BAD_REQUEST) {
				App.Logger.e(TAG_UPLOAD, "RESPONSE_CODE=" + responseCode);
				throw new ZYException();
			} else {
				// Here the body is read and logged only for 200 and 400, so error bodies are not
				// logged.
				responseString = response.body().string();
				App.Logger.e(TAG_UPLOAD, responseString);
				return parseResponse(responseString);
			}

		} catch (SocketTimeoutException e) {
			App.Logger.e(TAG_UPLOAD, "request exception", e);
			throw new OperationTimeOutException(e);
		} catch (ConnectTimeoutException e) {
			App.Logger.e(TAG_UPLOAD, "request exception", e);
			throw new OperationTimeOutException(e);
		} catch (IOException e) {
			App.Logger.e(TAG_UPLOAD, "request exception", e);
			throw new ZYException(e);
		} catch (Exception e) {
			App.Logger.e(TAG_UPLOAD, "request exception", e);
			if (e instanceof ZYException) {
				throw (ZYException) e;
			} else if (e instanceof BizFailure) {
				throw (BizFailure) e;
			} else {
				throw new ZYException(App.getAppContext().getString(
						R.string.opreation_failure));
			}
		}
	}

	protected static String buildRequestUrl(String moduleName, String methodName) {
		// The format adds no separator, so SERVER_ROOT_URL must end with "/" for the path to join
		// correctly.
		String apiPath = String.format("index.php/api/%s/%s", moduleName,
				methodName);
		return (AppConfig.SERVER_ROOT_URL + apiPath);
	}

	/**
	 * Builds a header map from name/value pairs and drops any pair whose name or value is null;
	 * for example ("a", 1, "b", null) gives a single entry keyed by processParam("a").
	 */
	protected static HashMap<String, Object> buildeHeader(Object... params) {
		if (params.length % 2 != 0) {
			throw new IllegalArgumentException("Invalid parameters count: "
					+ params.length);
		}

		HashMap<String, Object> header = new HashMap<String, Object>();
		for (int i = 0; i < params.length; i += 2) {
			if (params[i] != null && params[i + 1] != null) {
				header.put(HttpUtil.processParam(params[i]), params[i + 1]);
			}
		}
		return header;
	}

	private static final String RESPONSE_RESULT = "result";
	private static final String RESPONSE_MESSAGE = "message";
	private static final String RESPONSE_CODE = "code";
	private static final String RESPONSE_ERROR= "error";

	protected static JsonElement parseResponse(String responseString)
			throws ZYException, BizFailure {
		try {
			// The body must be a JSON object; an array, plain text or malformed JSON throws here
			// and ends up as a ZYException.
			JsonObject rootNode = new JsonParser().parse(responseString)
					.getAsJsonObject();

			// When "error" is present, only the four auth codes that have a mapped message raise
			// BizFailure; everything else falls through to the general code check. If "error"
			// appears without "code", the null lookup ends as ZYException.
			if (rootNode.has(RESPONSE_ERROR)) {//处理登陆相关的异常
				String errorCode = rootNode.get(RESPONSE_CODE).getAsString();

				if (errorCode.equals(AppConfig.CodeMsg.CODE_AUTH_ERROR) || errorCode.equals(AppConfig.CodeMsg.CODE_AUTH_EXPIRE)
						|| errorCode.equals(AppConfig.CodeMsg.CODE_AUTH_INVALID_PHONE_PASSWORD)|| errorCode.equals(AppConfig.CodeMsg.CODE_AUTH_INVALID_DEVICE_ID)) {
					Integer msgId = AppConfig.CodeMsg.codeMsgMap
							.get(errorCode);
					if (msgId != null)
						throw new BizFailure(App.getAppContext().getString(
								msgId));
				}
			}

			// An object without "code" is returned whole, e.g. {"id":1} reaches the caller as it
			// is.
			if (!rootNode.has(RESPONSE_CODE)) {
				return rootNode.getAsJsonObject();
			}

			String code = rootNode.get(RESPONSE_CODE).getAsString();

			if (code.equals(AppConfig.CodeMsg.CODE_SUCCESS)) {
				// If "result" is absent this returns null, and Gson maps a null element to null.
				return rootNode.get(RESPONSE_RESULT);
			} else {

				// Every non-success envelope must carry "message"; without one the lookup fails
				// and the caller gets a ZYException.
				String message = rootNode.get(RESPONSE_MESSAGE).getAsString();
				App.Logger.d("start city server message", "code: " + code
						+ " message: " + message);

				// 需要处理登入T和密码错误两个异常。
				if (code.equals(AppConfig.CodeMsg.CODE_USER_NOT_EXIST) || code.equals(AppConfig.CodeMsg.CODE_AUTH_ERROR)
						|| code.equals(AppConfig.CodeMsg.CODE_AUTH_EXPIRE) || code.equals(AppConfig.CodeMsg.CODE_AUTH_INVALID_PHONE_PASSWORD)
						// 需要处理点赞接口中的异常
						|| code.equals(AppConfig.CodeMsg.CODE_LIMIT_ACCESS) || code.equals(AppConfig.CodeMsg.CODE_USER_NOTINIT)
						|| code.equals(AppConfig.CodeMsg.CODE_ERROR_PASSWORD)

						// 需要处理关注对方的错误。
						|| code.equals(AppConfig.CodeMsg.CODE_ERROR_USERNAME) || code.equals(AppConfig.CodeMsg.CODE_ERROR_EMAIL_EXIST)
						|| code.equals(AppConfig.CodeMsg.CODE_ERROR_COMPANYNAME) || code.equals(AppConfig.CodeMsg.CODE_ERROR_CREATECOMPONY)
						|| code.equals(AppConfig.CodeMsg.CODE_ERROR_COMPANY_SENDAPPLY) || code.equals(AppConfig.CodeMsg.CODE_ERROR_COMPANY_EXIST)) {
					// For the listed codes, a localized string from codeMsgMap replaces the server
					// text when a mapping exists; otherwise the server message is used.
					Integer msgId = AppConfig.CodeMsg.codeMsgMap.get(code);
					if (msgId != null)
						throw new BizFailure(App.getAppContext().getString(
								msgId));
				}

				throw new BizFailure(message);
			}
		} catch (Exception e) {
			// Only BizFailure passes through; every other error, including the BizFailure-free
			// parse errors above, is wrapped as ZYException.
			App.Logger.e("parseResponse", "parseResponse exception", e);
			if (e instanceof BizFailure) {
				throw (BizFailure) e;
			} else {
				throw new ZYException(e);
			}
		}
	}
	
	public static String getVersionDescription() throws ZYException{
		return getVersionDescription(AppConfig.VERSION_DETECTION_URL);
	}
	
	/**
	 * Checks the status and returns the body as is, with no envelope parsing, default headers,
	 * token or network check; only 200 is accepted.
	 */
	public static String getVersionDescription(String url) throws ZYException {
		final String TAG_VERSION_DESCRIPTION = "VERSION_DESCRIPTION";
		try {
			Response response = HttpUtil.post(url, null);
					
			int responseCode = response.code();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				App.Logger.e(TAG_VERSION_DESCRIPTION, "RESPONSE_CODE="
						+ responseCode);
				throw new ZYException();
			}

			String responseString = response.body().string();
			App.Logger.e(TAG_VERSION_DESCRIPTION, TAG_VERSION_DESCRIPTION + ": "+ responseString);
			return responseString;
		} catch (SocketTimeoutException e) {
			App.Logger.e(TAG_VERSION_DESCRIPTION, "request exception", e);
			throw new OperationTimeOutException(e);
		} catch (ConnectTimeoutException e) {
			App.Logger.e(TAG_VERSION_DESCRIPTION, "request exception", e);
			throw new OperationTimeOutException(e);
		} catch (IOException e) {
			App.Logger.e(TAG_VERSION_DESCRIPTION, "request exception", e);
			throw new ZYException(e);
		} catch (Exception e) {
			App.Logger.e(TAG_VERSION_DESCRIPTION, "request exception", e);
			throw new ZYException(e);
		}
	}

}
