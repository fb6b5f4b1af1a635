/*
 * Talks to the newsfeed HTTP API and turns its JSON replies into channel lists, feed items and
 * comment results. The public methods build a URL from a method name and key/value pairs. They
 * send it through get or bodyPost, which hand any 200, 404 or 401 body to parseResponse.
 * parseResponse unwraps the envelope's result element or throws BizFailure with the server's
 * message. Network, timeout and parse problems are turned into ZYException subtypes. The class
 * keeps no state; every request creates its own parser and Gson instance.
 */
package com.talnetec.ixvaren.ui.newsfeed.biz;

import cn.ixvaren.android.utils.NetworkDetector;
import cn.ixvaren.android.utils.http.HttpUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.NetWorkNotAvailableException;
import cn.ixvaren.exceptions.OperationTimeOutException;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.newsfeed.model.Newsfeed;
import com.talnetec.ixvaren.ui.newsfeed.model.NewsfeedChannel;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;

public class NewsfeedBiz1 {
	public static final String MODULE_NAME = "NewsfeedApi";
	
	private static final String RESPONSE_CODE = "code";
	private static final String RESPONSE_MESSAGE = "message";
	private static final String RESPONSE_RESULT = "result";
	private static final String RESPONSE_ERROR = "error";
	
	public static List<NewsfeedChannel> getAllChannels() throws BizFailure, ZYException {
		// Gson reads the result element directly as a JSON array of channels.
		JsonElement result = get(buildGetUrl("channelList", "tenant", AppConfig.NEWSFEED_UNIQUE_SIGN));
		
		Gson gson = new GsonBuilder().create();
		
		return gson.fromJson(result, new TypeToken<List<NewsfeedChannel>>(){}.getType());
		
	}
	
	public static List<BaseModel> getNewsfeedListByChannel(int channelId, int page, int pageSize) throws BizFailure, ZYException {
		List<BaseModel> newsfeedList = new ArrayList<BaseModel>();
		
		JsonElement result = get(buildGetUrl("articleList", "channelId", channelId, "pageNum", page, "pageSize", pageSize));
		
		Gson gson = new GsonBuilder().create();

		// Gson fills NewsfeedStruct from the result object's "headlines" and "generals" arrays.
		NewsfeedStruct struct = gson.fromJson(result, NewsfeedStruct.class);
		
		if (struct.headerListList != null && struct.headerListList.size() > 0) {
			// All headlines are folded into one synthetic item placed first, with style 1 and id
			// Long.MAX_VALUE. For example, 3 headlines and 10 general items give a list of 11
			// entries. When both arrays are null or empty, the list is empty.
			Newsfeed headerlineContainer = new Newsfeed();
			headerlineContainer.setId(Long.MAX_VALUE);
			headerlineContainer.setStyle(1);
			headerlineContainer.setHeaderlineList(struct.headerListList);
			
			newsfeedList.add(headerlineContainer);
		}
		
		if (struct.generalList != null && struct.generalList.size() > 0) {
			newsfeedList.addAll(struct.generalList);
		}
		
		return newsfeedList;
	}
	
	public static String publishComment(String userNo, String userName, String userIcon, long newsfeedId, String content) 
			throws BizFailure, ZYException {
		// The null client and null file map make bodyPost send a plain form post. The pairs must
		// alternate name then value, or bodyPost throws IllegalArgumentException.
		JsonElement result = bodyPost(null, "postComment", null,
				"tenant", AppConfig.NEWSFEED_UNIQUE_SIGN,
				"userCode", userNo,
				"userName", userName,
				"userFace", userIcon,
				"articleId", newsfeedId,
				"content", content);
		
		// toString gives the JSON text of the result element, so a string result comes back with
		// its quotes.
		return result.toString();
	}
	
	private static final String buildUrl(String method) {
		// No separator goes between host and path. Any slash needed after the host must be part of
		// NEWSFEED_SERVER_HOST.
		String endsWithMethodName = String.format("index.php/Api/%s/%s", MODULE_NAME, method);
		return AppConfig.NEWSFEED_SERVER_HOST + endsWithMethodName;
	}
	
	/**
	 * Params alternate name and value, and an odd count throws IllegalArgumentException. For
	 * example, ("articleList", "channelId", 5, "pageNum", 1, "pageSize", 20) ends in
	 * "articleList?channelId=5&pageNum=1&pageSize=20". Values are added through their toString
	 * form without URL encoding.
	 */
	private static String buildGetUrl(String method, Object...params) {
		String url = buildUrl(method);
		
		if (params.length % 2 == 0) {
			if (params.length > 0) {
				url += "?";
				
				for (int i = 0; i < params.length; i += 2) {
					// A pair is skipped when its name or value is null. If every pair is skipped,
					// the final substring removes the lone "?" instead of a "&".
					if (params[i] != null && params[i+1] != null)
						url += params[i] + "=" + params[i+1] + "&";
				}
						
				// 移除最后一个&符号
				url = url.substring(0, url.length() - 1);
			}
			
			return url;
		}
		else {
			throw new IllegalArgumentException("Invalid parameters count: " + params.length);
		}
	}
	
	private static JsonElement get(String url) throws BizFailure, ZYException {
		// A null client and null params are passed, so the URL's own query string carries every
		// argument.
		return get(null, url, null);
	}
	
	private static JsonElement bodyPost(OkHttpClient client, String method, HashMap<String, Object> fileInputStream, Object...params) 
			throws ZYException, BizFailure {
	
		// The parameter count is checked first, so an odd count throws before any request is made.
		if (params.length % 2 == 0) {
			if (fileInputStream == null) {
				fileInputStream = new HashMap<String, Object>();
			}
			
			String url = buildUrl(method);
			App.Logger.e("REQUEST_BODYPOST", "URL=>" + url);
			try {
				Response response = HttpUtil.post(url, fileInputStream, params);
				
				int responseCode = response.code();
				App.Logger.e("RESULT_BODYPOST", "RESPONSE_CODE=" + responseCode);
				
				String json = response.body().string();
				App.Logger.e("RESULT_BODYPOST", json);
				// Bodies from 401 and 404 replies are parsed as well, so the server's own error
				// code and message reach the caller as BizFailure. Any other status throws a
				// ZYException with no cause.
				if (HttpStatus.SC_OK == responseCode ||
						HttpStatus.SC_NOT_FOUND == responseCode ||
						HttpStatus.SC_UNAUTHORIZED == responseCode) {
					JsonElement element = parseResponse(json);
					
					return element;
				} else {
					throw new ZYException();
				}
			} catch (SocketTimeoutException e) {
				App.Logger.e("RESULT_BODYPOST", "request exception", e);
				throw new OperationTimeOutException(e);
			} catch (ConnectTimeoutException e) {
				App.Logger.e("RESULT_BODYPOST", "request exception", e);
				throw new OperationTimeOutException(e);
			} catch (IOException e) {
				App.Logger.e("RESULT_BODYPOST", "request exception", e);
				throw new ZYException(e);
			}
		}
		else {
			throw new IllegalArgumentException("Invalid parameters count: " + params.length);
		}
	}
	
	private static JsonElement get(OkHttpClient client, String url, HashMap<String, Object> params) 
			throws ZYException, BizFailure {
		// The connectivity check comes before any logging or request, so an offline device fails
		// fast with NetWorkNotAvailableException.
		if (!NetworkDetector.isNetworkAvailable(App.getAppContext())) {
			throw new NetWorkNotAvailableException();
		}
		
		App.Logger.e("REQUEST_GET", "URL=>" + url);
		
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		
		try {
			Response response = HttpUtil.get(client, url, params);
			
			int responseCode = response.code();
			App.Logger.e("REQUET_GET", "RESPONSE_CODE=" + responseCode);
			
			String json = response.body().string();
			App.Logger.e("RESULT_GET", json);
			if (HttpStatus.SC_OK == responseCode ||
					HttpStatus.SC_NOT_FOUND == responseCode ||
					HttpStatus.SC_UNAUTHORIZED == responseCode) {
				JsonElement element = parseResponse(json);
				
				return element;
			} else {
				throw new ZYException();
			}
		} catch (SocketTimeoutException e) {
			App.Logger.e("REQUET_GET", "request exception", e);
			throw new OperationTimeOutException(e);
		} catch (ConnectTimeoutException e) {
			App.Logger.e("REQUET_GET", "request exception", e);
			throw new OperationTimeOutException(e);
		} catch (IOException e) {
			App.Logger.e("REQUET_GET", "request exception", e);
			throw new ZYException(e);
		}
	}
	
	/**
	 * Non-object JSON or a syntax error leads to ZYException. A reply with no "code" field is
	 * returned whole. A success code returns only the "result" element. Any other code throws
	 * BizFailure.
	 */
	private static JsonElement parseResponse(String json) throws ZYException, BizFailure {
		try {
			JsonParser parser = new JsonParser();
			JsonObject response = parser.parse(json).getAsJsonObject();
			if (!response.has(RESPONSE_CODE)) {
				return response.getAsJsonObject();
			}
			
			String code = response.get(RESPONSE_CODE).getAsString();
			if (code.equals(AppConfig.CodeMsg.CODE_SUCCESS)) {
				return response.get(RESPONSE_RESULT);
			} else {
				//接口调用失败
				if (response.has(RESPONSE_ERROR)) {
					code = response.get(RESPONSE_CODE).getAsString();
					if (code.equals(AppConfig.CodeMsg.CODE_AUTH_ERROR) || code.equals(AppConfig.CodeMsg.CODE_AUTH_EXPIRE) || code.equals(AppConfig.CodeMsg.CODE_AUTH_INVALID_PHONE_PASSWORD)) {
						//抛出友好提示信息
						Integer msgId = AppConfig.CodeMsg.codeMsgMap.get(code);
						// The friendly text is used only for the three auth codes, and only when
						// the reply also has an "error" field and the map holds a string id.
						// Otherwise the generic message path below runs.
						if (msgId != null)
							throw new BizFailure(App.getAppContext().getString(msgId));
					}
				} 
				 
				// A missing "message" uses the code as the BizFailure message.
				String message = response.has(RESPONSE_MESSAGE)
						? response.get(RESPONSE_MESSAGE).getAsString() : code;
				
				App.Logger.d("PARSE_RESPONSE", "code: " + code + " message: " + message);
				
				//抛出BizFailure以告知调用者
				throw new BizFailure(message);
			}
		} catch (Exception e) {
			// BizFailure thrown inside the try lands here too and is rethrown unchanged. A
			// NullPointerException becomes an unchecked RuntimeException. Everything else, such as
			// a JSON syntax error, is wrapped in ZYException.
			App.Logger.e("PARSE_RESPONSE", "", e);
			
			if (e instanceof NullPointerException) {
				throw new RuntimeException(e);
			} else if (e instanceof BizFailure) {
				throw (BizFailure)e;
			}
			
			throw new ZYException(e);
		}
	}
	
	/**
	 * Gson fills both lists through the serialized names. Either one stays null when its key is
	 * missing from the reply.
	 */
	private static class NewsfeedStruct {
		@SerializedName("headlines")
		private List<Newsfeed> headerListList;
		
		@SerializedName("generals")
		private List<Newsfeed> generalList;
	}
}
