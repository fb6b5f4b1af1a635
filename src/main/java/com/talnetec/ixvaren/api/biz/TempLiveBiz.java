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
import com.talnetec.ixvaren.ui.home.app.model.LiveVideoInfo;

import java.io.File;
import java.util.List;

/**
 * 临时创建的直播类
 */
public class TempLiveBiz extends BaseBiz {
	/**
	 * 模块名。
	 */
	public static final String MODULE_NAME = "LiveApi";

	/**
	 * Result is discarded, so this only reports failure through the thrown exceptions.
	 */
	public static void getLiveStatus() throws BizFailure, ZYException {
		request(MODULE_NAME, "getLiveStatuses");
	}

	/**
	 * 
	 * @param category
	 *            类型
	 * @param liveStatus
	 *            直播状态
	 * @param isFav
	 *            是否是我收藏的
	 * @param isMy
	 *            是否是我创建的
	 * @param page
	 * @param count
	 * @param clientId
	 * @return
	 * @throws cn.ixvaren.exceptions.BizFailure
	 * @throws cn.ixvaren.exceptions.ZYException
	 */
	public static List<LiveVideoInfo> getLiveVideoList(String category, String liveStatus, boolean isFav, boolean isMy, int page,
			int count, String clientId) throws BizFailure, ZYException {

		// The app-id header carries clientId separately from the form fields; booleans go out as 1
		// or 0, not true/false.
		JsonElement jsonEle = request(MODULE_NAME, "getList", buildeHeader("app-id", clientId), "category", category,
				"live_status", liveStatus, "is_fav", isFav ? 1 : 0, "is_my", isMy ? 1 : 0, "page", page, "count", count);
		Gson gson = new GsonBuilder().create();
		// The anonymous TypeToken subclass keeps the generic element type so Gson builds
		// LiveVideoInfo objects rather than maps.
		return gson.fromJson(jsonEle, new TypeToken<List<LiveVideoInfo>>() {
		}.getType());
	}

	/**
	 * 创建直播
	 * 
	 * @param title
	 *            	直播标题
	 * @param intro
	 *            	直播说明
	 * @param timestamp
	 *            	直播开始时间
	 * @param pic
	 *            	直播图片
	 * @return
	 * @throws cn.ixvaren.exceptions.BizFailure
	 * @throws cn.ixvaren.exceptions.ZYException
	 */
	public static LiveVideoInfo createLive(String title, String intro, long timestamp, String pic) throws BizFailure, ZYException {
		JsonElement jsonEle = request(MODULE_NAME, "create", "title", title, "intro", intro, "start_time", timestamp, "thumb", pic);
		Gson gson = new GsonBuilder().create();
		return gson.fromJson(jsonEle, LiveVideoInfo.class);
	}

	/**
	 * Short form omits intro and start_time entirely instead of sending empty values.
	 */
	public static LiveVideoInfo createLive(String title, String pic) throws BizFailure, ZYException {
		JsonElement jsonEle = request(MODULE_NAME, "create", "title", title, "thumb", pic);
		Gson gson = new GsonBuilder().create();
		return gson.fromJson(jsonEle, LiveVideoInfo.class);
	}

	/**
	 * 更新直播
	 * 
	 * @param id
	 *            	直播id
	 * @param title
	 *            	直播标题
	 * @param intro
	 *            	直播说明
	 * @param timestamp
	 *            	直播开始时间
	 * @param pic
	 *            	直播图片
	 * @return
	 * @throws cn.ixvaren.exceptions.BizFailure
	 * @throws cn.ixvaren.exceptions.ZYException
	 */
	public static LiveVideoInfo updateLive(String id, String title, String intro, long timestamp, String pic) throws BizFailure,
			ZYException {
		JsonElement jsonEle = request(MODULE_NAME, "update", "id", id, "title", title, "intro", intro, "start_time", timestamp, "thumb",
				pic);
		Gson gson = new GsonBuilder().create();
		return gson.fromJson(jsonEle, LiveVideoInfo.class);
	}

	/**
	 * Same as the full update but sends only title and thumb, leaving intro and start_time out of
	 * the request.
	 */
	public static LiveVideoInfo updateLive(String id, String title, String pic) throws BizFailure, ZYException {
		JsonElement jsonEle = request(MODULE_NAME, "update", "id", id, "title", title, "thumb", pic);
		Gson gson = new GsonBuilder().create();
		return gson.fromJson(jsonEle, LiveVideoInfo.class);
	}

	/**
	 * 删除直播
	 * 
	 * @param id
	 *            	直播id
	 * @throws cn.ixvaren.exceptions.BizFailure
	 * @throws cn.ixvaren.exceptions.ZYException
	 */
	public static void deleteLive(String id) throws BizFailure, ZYException {
		request(MODULE_NAME, "delLive", "id", id);
	}

	/**
	 * 开始直播
	 * 
	 * @param id
	 *            	直播id
	 * @throws cn.ixvaren.exceptions.BizFailure
	 * @throws cn.ixvaren.exceptions.ZYException
	 */
	public static void start(String id) throws BizFailure, ZYException {
		request(MODULE_NAME, "start", "id", id);
	}

	/**
	 * 暂停直播
	 * 
	 * @param id
	 *            	直播id
	 * @throws cn.ixvaren.exceptions.BizFailure
	 * @throws cn.ixvaren.exceptions.ZYException
	 */
	public static void pause(String id) throws BizFailure, ZYException {
		request(MODULE_NAME, "pause", "id", id);
	}

	/**
	 * 结束直播
	 * 
	 * @param id
	 *            	直播id
	 * @throws cn.ixvaren.exceptions.BizFailure
	 * @throws cn.ixvaren.exceptions.ZYException
	 */
	public static void finish(String id) throws BizFailure, ZYException {
		request(MODULE_NAME, "finish", "id", id);
	}

	/**
	 * 发送直播心跳
	 * <p/>
	 * 当直播处于直播状态，直播所在页面需要定时通知服务器，该直播处于中状态了
	 * 
	 * @param id
	 *            	直播id
	 * @throws cn.ixvaren.exceptions.BizFailure
	 * @throws cn.ixvaren.exceptions.ZYException
	 */
	public static void heartbeat(String id) throws BizFailure, ZYException {
		// Must be called repeatedly while the stream is live; a single call does not keep it
		// marked as live.
		request(MODULE_NAME, "heartbeat", "id", id);
	}

	/**
	 * 上传直播图片
	 * 
	 * @param picFile
	 * @return
	 * @throws cn.ixvaren.exceptions.ZYException
	 * @throws cn.ixvaren.exceptions.BizFailure
	 */
	public static String uploadPic(File picFile) throws ZYException, BizFailure {
		String uploadUrl = buildRequestUrl(MODULE_NAME, "upload");
		// The picture is compressed before upload, so the server receives the compressed bytes
		// under the original file name.
		byte[] cPic = Compress.compressPictureToByteArray(App.getAppContext(), picFile);
		// "pic" is the form field name the upload endpoint reads the file from.
		FormFile file = new FormFile(cPic, picFile.getName(), "pic");
		// Requires a logged-in user; the default organization id is sent as company_id.
		JsonElement json = upload(uploadUrl, file, "company_id", App.getCurrentUser().getDefaultOrgId());
		// The response is expected to be a JSON string primitive, such as the stored picture path.
		return json.getAsString();
	}

}
