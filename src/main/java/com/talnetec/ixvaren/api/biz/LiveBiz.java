/*
 * Client calls for the LiveApi module that list, create, update and delete live rooms, drive their
 * state, and upload a picture. The list call pages by page number and count rather than a max_id
 * cursor. It also passes an app-id header built by buildeHeader ahead of its key and value pairs.
 * Parsers use a plain Gson without serializeNulls.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.android.utils.Compress;
import cn.ixvaren.android.utils.http.model.FormFile;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.LiveRoom;

import java.io.File;
import java.util.List;

public class LiveBiz extends BaseBiz {

	public static final String MODULE_NAME = "LiveApi";

	/**
	 * Sends getLiveStatuses and discards the response, so the caller learns only whether request
	 * threw.
	 */
	public static void getLiveStatus() throws BizFailure, ZYException { 
		request(MODULE_NAME, "getLiveStatuses");
	}
	
	/**
	 * 
	 * @param type 直播类型
	 * @param status 直播状态
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static List<LiveRoom> getLiveVideoList(String type, String status, boolean is_fav, boolean is_my, int currentPage, int count, String appId)
			throws BizFailure, ZYException {
		// Booleans go out as integers; for example, is_fav true and is_my false send is_fav=1 and
		// is_my=0. type and status are sent as category and live_status.
		JsonElement jsonElement = request(MODULE_NAME, "getList", buildeHeader("app-id", appId), "category", type, "live_status", status, "is_fav", is_fav ? 1 : 0, "is_my", is_my ? 1 : 0, "page", currentPage, "count", count);		

		Gson gson = new GsonBuilder()
		.create();

		return gson.fromJson(jsonElement, new TypeToken<List<LiveRoom>>() {}.getType());	
	}
	
	public static LiveRoom createLive(String title, String intro, long startTimestamp, String thumb) throws BizFailure, ZYException {
		JsonElement jsonElement = request(MODULE_NAME, "create", "title", title, "intro", intro, "start_time", startTimestamp, "thumb", thumb);		

		Gson gson = new GsonBuilder()
		.create();

		return gson.fromJson(jsonElement, LiveRoom.class);
	}
	
	/**
	 * Short form of createLive: intro and start_time are left out of the request entirely rather
	 * than sent empty.
	 */
	public static LiveRoom createLive(String title, String thumb) throws BizFailure, ZYException {
		JsonElement jsonElement = request(MODULE_NAME, "create", "title", title, "thumb", thumb);		

		Gson gson = new GsonBuilder()
		.create();

		return gson.fromJson(jsonElement, LiveRoom.class);
	}
	
	/**
	 * Same fields as the full createLive plus the room id, parsed back into the updated LiveRoom.
	 */
	public static LiveRoom updateLive(String id, String title, String intro, long startTimestamp, String thumb) throws BizFailure, ZYException {
		JsonElement jsonElement = request(MODULE_NAME, "update", "id", id, "title", title, "intro", intro, "start_time", startTimestamp, "thumb", thumb);		

		Gson gson = new GsonBuilder()
		.create();

		return gson.fromJson(jsonElement, LiveRoom.class);
	}
	
	/**
	 * Like the short createLive, this omits intro and start_time, so only id, title and thumb are
	 * sent.
	 */
	public static LiveRoom updateLive(String id, String title, String thumb) throws BizFailure, ZYException {
		JsonElement jsonElement = request(MODULE_NAME, "update", "id", id, "title", title, "thumb", thumb);		

		Gson gson = new GsonBuilder()
		.create();

		return gson.fromJson(jsonElement, LiveRoom.class);
	}
	
	public static void deleteLive(String id) throws BizFailure, ZYException {
		request(MODULE_NAME, "delLive", "id", id);
	}
	
	/**
	 * start, pause, finish and heartbeat each send only the room id under their own action name
	 * and ignore the response.
	 */
	public static void start(String id) throws BizFailure, ZYException {
		request(MODULE_NAME, "start", "id", id);		
	}
	
	public static void pause(String id) throws BizFailure, ZYException {
		request(MODULE_NAME, "pause", "id", id);		
	}
	
	public static void finish(String id) throws BizFailure, ZYException {
		request(MODULE_NAME, "finish", "id", id);		
	}
	
	public static void heartbeat(String id) throws BizFailure, ZYException {
		request(MODULE_NAME, "heartbeat", "id", id);		
	}
	
	/**
	 * The picture is compressed to bytes and sent under form field pic, with company_id taken from
	 * the current user's default organisation, so App.getCurrentUser() must return a user.
	 * getAsString returns the response's string value without JSON quotes.
	 */
	public static String uploadPic(File file) throws ZYException, BizFailure {
		return upload(
				buildRequestUrl(MODULE_NAME, "upload"),
				new FormFile(Compress.compressPictureToByteArray(App
						.getAppContext(), file), file.getName(), "pic"),
				"company_id", App.getCurrentUser().getDefaultOrgId()).getAsString();
	}
}
