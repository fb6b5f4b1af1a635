/*
 * Shared HTTP layer for the education server: subclasses call post or get with a module path and a
 * method name, and every request gets the same tenant, client and token headers. POST sends its
 * parameters as a flat JSON object and signs that exact body into the URL. GET URLs come from
 * buildGetUrl, which signs the query pairs together with an empty post body. Both accept status
 * 200, 404 and 401 and pass the reply text to parseResponse, which unwraps result or raises
 * BizFailure.
 */
package com.talnetec.ixvaren.ui.home.app.education.biz;

import cn.ixvaren.android.utils.Installation;
import cn.ixvaren.android.utils.NetworkDetector;
import cn.ixvaren.android.utils.http.HttpUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.NetWorkNotAvailableException;
import cn.ixvaren.exceptions.OperationTimeOutException;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.MD5Util;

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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.apache.http.conn.ConnectTimeoutException;

public class EducationBiz {

	private static final String RESPONSE_CODE = "code";
	private static final String RESPONSE_ERROR = "error";
	private static final String RESPONSE_MESSAGE = "message";
	private static final String RESPONSE_RESULT = "result";

	protected static JsonElement post(String moduleName, String methodName,
			Object... params) throws ZYException, BizFailure {
		return post(null, moduleName, methodName, null, params);
	}

	protected static JsonElement post(OkHttpClient client, String moduleName,
			String methodName, HashMap<String, Object> customRequestHeaders,
			Object... params) throws ZYException, BizFailure {
		if (!NetworkDetector.isNetworkAvailable(App.getAppContext())) {
			throw new NetWorkNotAvailableException();
		}

		// Parameters alternate name, value, so an odd count is rejected before any header or
		// network work.
		if (params.length % 2 != 0) {
			throw new IllegalArgumentException("Invalid parameters count: "
					+ params.length);
		}

		if (customRequestHeaders == null) {
			customRequestHeaders = new HashMap<String, Object>();
		}
		// The standard headers are written into the caller's map, so a passed-in map comes back
		// holding them, and they replace any same-named custom entries.
		customRequestHeaders.put("Auth-Tenant", AppConfig.CAMPUS_NAME);
		customRequestHeaders.put("Auth-Client-Type", "android");
		// The client id is the current user's code followed directly by the installation id, so a
		// current user must exist here.
		customRequestHeaders.put(
				"Auth-Client-Id",
				App.getCurrentUser().getCode()
						+ Installation.id(App.getAppContext()));
		customRequestHeaders.put("res-version", "cmr-modern");

		// The token header is sent only once an education token is cached, so a login request goes
		// out without it.
		String eduToken = AppLocalCache.getEducationToken();
		if (eduToken != null)
			customRequestHeaders.put("Auth-Token", eduToken);

		JsonObject bodyObj = new JsonObject();
		// Every value is stored through String.valueOf, so "page", 1 becomes "page":"1"; a
		// repeated name keeps its last value.
		for (int i = 0; i < params.length; i = i + 2) {
			bodyObj.addProperty(String.valueOf(params[i]),
					String.valueOf(params[i + 1]));
		}
		String postBody = bodyObj.toString();
		// The sign covers this exact body text, so the body must not be rebuilt or reformatted
		// after this point.
		String url = buildPostUrl(moduleName, methodName, postBody);
		App.Logger.e("REQUEST_BODYPOST", "URL=>" + url);
		// Both timeout exceptions are IOExceptions, so their catches must stay ahead of the
		// IOException catch or timeouts would surface as plain ZYException.
		try {
			Response response = HttpUtil.bodyPost(client, url,
					customRequestHeaders, postBody);
			int responseCode = response.code();
			App.Logger.e("RESULT_BODYPOST", "RESPONSE_CODE=" + responseCode);
			// The body is read before the status check so it is always logged. 404 and 401 still
			// go to parseResponse, which reads the error from the reply body.
			String responseStr = response.body().string();
			App.Logger.e("RESULT_BODYPOST", responseStr);
			if (HttpURLConnection.HTTP_OK == responseCode
					|| HttpURLConnection.HTTP_NOT_FOUND == responseCode
					|| HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
				return parseResponse(responseStr);
			}
			throw new ZYException();
		} catch (SocketTimeoutException e) {
			App.Logger.e("RESULT_BODYPOST", "request exception", e);
			throw new OperationTimeOutException(e);
		} catch (ConnectTimeoutException e) {
			App.Logger.e("RESULT_BODYPOST", "request exception", e);
			throw new OperationTimeOutException(e);
		} catch (IOException e) {
			App.Logger.e("RESULT_BODYPOST", "request exception", e);
			throw new ZYException(e);
		} catch (Exception e) {
			App.Logger.e("RESULT_BODYPOST", "request exception", e);
			// Rethrows BizFailure and ZYException unchanged, including the status ZYException
			// thrown inside the try. Anything else becomes a ZYException with the localized
			// operation-failure text.
			if (e instanceof ZYException)
				throw (ZYException) e;
			else if (e instanceof BizFailure)
				throw (BizFailure) e;
			else {
				throw new ZYException(App.getAppContext().getString(
						R.string.opreation_failure));
			}
		}
	}

	protected static JsonElement get(String requestUrl) throws BizFailure,
			ZYException {
		return get(null, requestUrl, null);
	}

	/**
	 * Takes a finished URL, normally from buildGetUrl, so no signing happens here; the headers and
	 * status handling match post.
	 */
	protected static JsonElement get(OkHttpClient client, String requestUrl,
			HashMap<String, Object> customRequestHeaders) throws ZYException,
			BizFailure {
		if (!NetworkDetector.isNetworkAvailable(App.getAppContext())) {
			throw new NetWorkNotAvailableException();
		}
		App.Logger.e("REQUEST_GET", "URL=>" + requestUrl);

		if (customRequestHeaders == null) {
			customRequestHeaders = new HashMap<String, Object>();
		}
		customRequestHeaders.put("Auth-Tenant", AppConfig.CAMPUS_NAME);
		customRequestHeaders.put("Auth-Client-Type", "android");
		customRequestHeaders.put(
				"Auth-Client-Id",
				App.getCurrentUser().getCode()
						+ Installation.id(App.getAppContext()));
		customRequestHeaders.put("res-version", "cmr-modern");

		String eduToken = AppLocalCache.getEducationToken();
		if (eduToken != null)
			customRequestHeaders.put("Auth-Token", eduToken);
		try {
			Response response = HttpUtil.get(client, requestUrl,
					customRequestHeaders);
			int responseCode = response.code();
			App.Logger.e("REQUET_GET", "RESPONSE_CODE=" + responseCode);
			String responseStr = response.body().string();
			App.Logger.e("RESULT_GET", responseStr);
			if (HttpURLConnection.HTTP_OK == responseCode
					|| HttpURLConnection.HTTP_NOT_FOUND == responseCode
					|| HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
				return parseResponse(responseStr);
			}
			throw new ZYException();
		} catch (SocketTimeoutException e) {
			App.Logger.e("REQUET_GET", "request exception", e);
			throw new OperationTimeOutException(e);
		} catch (ConnectTimeoutException e) {
			App.Logger.e("REQUET_GET", "request exception", e);
			throw new OperationTimeOutException(e);
		} catch (IOException e) {
			App.Logger.e("REQUET_GET", "request exception", e);
			throw new ZYException(e);
		} catch (Exception e) {
			App.Logger.e("REQUET_GET", "request exception", e);
			if (e instanceof ZYException)
				throw (ZYException) e;
			else if (e instanceof BizFailure)
				throw (BizFailure) e;
			else {
				throw new ZYException(App.getAppContext().getString(
						R.string.opreation_failure));
			}
		}
	}

	/**
	 * Plain concatenation, so moduleName must end with a slash, as in "auth-service/auth/" +
	 * "login".
	 */
	protected static String buildUrl(String moduleName, String methodName) {
		return AppConfig.EDUCATION_SERVER_ROOT_URL + moduleName + methodName;
	}

	/**
	 * The only query parameter is sign, hashed from the single pair postBody plus the JSON text.
	 */
	protected static String buildPostUrl(String moduleName, String methodName,
			String paramsJsonString) {
		return buildUrl(moduleName, methodName) + "?"
				+ "sign=" + genSignMD5String("postBody", paramsJsonString);
	}

	protected static String buildGetUrl(String moduleName, String methodName,
			Object... params) {
		String urlStr = buildUrl(moduleName, methodName);

		if (params.length % 2 != 0) {
			throw new IllegalArgumentException("Invalid parameters count: "
					+ params.length);
		}

		// Pairs with a null name or value are left out of the query, just as genSignMD5String
		// leaves them out of the hash, so the two stay in step.
		String paramStr = "";
		if (params.length > 0) {
			for (int i = 0; i < params.length; i = i + 2) {
				if (params[i] != null && params[i + 1] != null) {
					paramStr += "&" + params[i] + "=" + params[i + 1];
				}
			}
		}

		// GET signing adds the pair postBody={}, mirroring how POST signs its body. For
		// "classeId","7" the hashed text ends "&classeId=7&postBody={}", and the URL ends
		// "?sign=<hash>&classeId=7".
		Object[] postSignParams = Arrays.copyOf(params, params.length + 2);
		postSignParams[params.length] = "postBody";
		postSignParams[params.length + 1] = "{}";

		paramStr = "?" + "sign=" + genSignMD5String(postSignParams) + paramStr;
		return urlStr + paramStr;
	}

	/**
	 * The text to hash is a fixed salt prefix followed by &name=value for each non-null pair, with
	 * names sorted so that argument order does not change the sign. Arrays.sort needs mutually
	 * comparable names, which strings are, and a repeated name keeps its last value.
	 */
	protected static String genSignMD5String(Object... params) {
		if (params.length % 2 != 0) {
			throw new IllegalArgumentException("Invalid parameters count: "
					+ params.length);
		}

		String md5Source = "salt=19841002";
		if (params.length >= 0) {
			Map<Object, Object> paramMap = new HashMap<Object, Object>();
			for (int i = 0; i < params.length; i += 2) {
				if (params[i] != null && params[i + 1] != null) {
					paramMap.put(params[i], params[i + 1]);
				}
			}
			Object[] keyArray = paramMap.keySet().toArray();
			Arrays.sort(keyArray);
			for (Object key : keyArray) {
				md5Source += "&" + key + "=" + paramMap.get(key);
			}
		}
		return MD5Util.md5(md5Source);
	}

	/**
	 * A reply with no code member is returned whole. One whose code equals CODE_SUCCESS yields its
	 * result member.
	 */
	private static JsonElement parseResponse(String responseStr)
			throws ZYException, BizFailure {
		try {
			JsonParser parser = new JsonParser();
			JsonObject jsonObj = parser.parse(responseStr).getAsJsonObject();
			if (!jsonObj.has(RESPONSE_CODE)) {
				return jsonObj.getAsJsonObject();
			}

			String code = jsonObj.get(RESPONSE_CODE).getAsString();
			if (code.equals(AppConfig.CodeMsg.CODE_SUCCESS)) {
				return jsonObj.get(RESPONSE_RESULT);
			} else if (jsonObj.has(RESPONSE_ERROR)) {
				code = jsonObj.get(RESPONSE_CODE).getAsString();
				// For the auth error, auth expiry and invalid phone/password codes, when an error
				// member is present and the code has a mapped string resource, that localized text
				// is thrown.
				if (code.equals(AppConfig.CodeMsg.CODE_AUTH_ERROR) || code.equals(AppConfig.CodeMsg.CODE_AUTH_EXPIRE)
						|| code.equals(AppConfig.CodeMsg.CODE_AUTH_INVALID_PHONE_PASSWORD)) {
					Integer msgId = AppConfig.CodeMsg.codeMsgMap.get(code);
					if (msgId != null)
						throw new BizFailure(App.getAppContext().getString(
								msgId));
				}
			}
			// Otherwise the server's message is thrown as BizFailure, or the bare code when there
			// is no message.
			String message = jsonObj.has(RESPONSE_MESSAGE)
					? jsonObj.get(RESPONSE_MESSAGE).getAsString() : code;
			App.Logger.d("PARSE_RESPONSE", "code: " + code + " message: "
					+ message);
			throw new BizFailure(message);
		} catch (Exception e) {
			// The BizFailure thrown above is also caught here and rethrown as is. A
			// NullPointerException becomes an unchecked RuntimeException, and any other failure,
			// such as unparsable text or a non-object reply, becomes ZYException.
			App.Logger.e("PARSE_RESPONSE", "", e);
			if (e instanceof NullPointerException) {
				throw new RuntimeException(e);
			} else if (e instanceof BizFailure) {
				throw (BizFailure) e;
			} else {
				throw new ZYException(e);
			}
		}
	}
}
