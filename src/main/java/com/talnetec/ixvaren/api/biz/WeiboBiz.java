/*
 * Wraps the StatusesApi endpoints for posting, reading, deleting, liking, commenting on and
 * forwarding posts, and also topics, contacts, notices and media uploads. Most public methods pass
 * alternating key/value arguments to request or upload from BaseBiz and turn the JSON reply into
 * model objects, either by hand with org.json, as constructWeiboList does for post lists, or with
 * Gson. The private pw, pwWithSina, pgwWithSina and pSync methods build the publish calls and
 * return raw JSON text, which the public publish and share methods either parse or discard. Many
 * calls read the company id from the current user's default org, so a current user must be set
 * before they run. Most lists page by max_id, while the hot-topic lists page by page number.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.android.utils.Compress;
import cn.ixvaren.android.utils.http.model.FormFile;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.AttachVideo;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.CTResult;
import com.talnetec.ixvaren.model.Comment;
import com.talnetec.ixvaren.model.Department;
import com.talnetec.ixvaren.model.Employee;
import com.talnetec.ixvaren.model.FreshmanNotice;
import com.talnetec.ixvaren.model.LikedWeibo;
import com.talnetec.ixvaren.model.MyAppComment;
import com.talnetec.ixvaren.model.MyWeiboComment;
import com.talnetec.ixvaren.model.OrgStructNode;
import com.talnetec.ixvaren.model.SysNotice;
import com.talnetec.ixvaren.model.Topic;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.model.WeiboLikedUser;
import com.talnetec.ixvaren.ui.model.AddedAttachment;
import com.talnetec.ixvaren.ui.model.NoticeItem;
import com.talnetec.ixvaren.util.audio.ZYAudio;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiboBiz extends BaseBiz {

	/**
	 * Module name passed first to every request and buildRequestUrl call in this class, so all
	 * endpoints here resolve under the same API module.
	 */
	private static final String MODULE_WEIBO = "StatusesApi";

	/**
	 * 发表微博
	 * 
	 * @param companyId
	 *            发表到该公网ID
	 * @param content
	 *            微博文字，必填
	 * @param picture
	 *            图片信息, array，可选
	 * @param file
	 *            文件信息，必填
	 * @param voice
	 *            音频信息array，可选
	 * @param audio
	 *            音频信息系统的类，可选
	 * @param video
	 *            视频信息系统的类，可选
	 * @param cloudFile
	 *            云文件信息
	 * @param relType
	 *            关联类型，可选
	 * @return 返回json字符串
	 * @throws BizFailure
	 * @throws ZYException 
	 */
	private static String pw(String companyId, String content, String picture,
			String file, String voice, String audio, String video,
			String cloudFile, int relType) throws BizFailure, ZYException {
		// Sends the full set of media fields plus reltype, and no relevancy key. The reply element
		// is turned back into JSON text so that callers can parse it with org.json.
		JsonElement jsonResult = request(MODULE_WEIBO, "publish", "company_id", companyId,
				"content", content, "reltype", relType, "pic", picture, "file",
				file, "voice", voice, "audio", audio, "video", video,
				"cloud_file", cloudFile);
		// Any exception from toString is rethrown as a ZYException that carries no cause.
		try {
			return jsonResult.toString();
		} catch (Exception e) {
			throw new ZYException();
		}
	}

	/**
	 * 
	 * @param companyId
	 *            发表到该公网ID
	 * @param content
	 *            微博文字，必填
	 * @param picture
	 *            图片信息, array，可选
	 * @param file
	 *            文件信息，必填
	 * @param relType
	 *            关联类型，可选
	 * @param revelancy
	 *            关联ID，可选
	 * @return
	 * @throws BizFailure
	 * @throws ZYException 
	 */
	private static String pw(String companyId, String content, String picture,
			String file, int relType, String revelancy) throws BizFailure, ZYException {
		// Unlike the media overload, this one sends relevancy and a fixed relprivacy of 1, and
		// sends no voice, audio, video or cloud_file keys.
		JsonElement jsonResult = request(MODULE_WEIBO, "publish", "company_id", companyId,
				"content", content, "reltype", relType, "relevancy", revelancy,
				"relprivacy", 1, "pic", picture, "file", file);
		try {
			return jsonResult.toString();
		} catch (Exception e) {
			throw new ZYException();
		}
	}
	
	private static String pwWithSina(String companyId, String content, String picture,
			String file, int relType, String addonTypeData) throws BizFailure, ZYException {
		// Same fields as a plain publish plus addon_type_data. No relevancy or relprivacy key is
		// sent.
		JsonElement jsonResult = request(MODULE_WEIBO, "publish", "company_id", companyId,
				"content", content, "reltype", relType, "pic", picture, "file",
				file, "addon_type_data", addonTypeData);
		try {
			return jsonResult.toString();
		} catch (Exception e) {
			throw new ZYException();
		}
	}

	/**
	 * 发表文件消息
	 * 
	 * 
	 * @param companyId
	 * @param content
	 *            内容
	 * @param picture
	 *            图片
	 * @param file
	 *            文件
	 * @param relType
	 *            如果有关联的类型，如要发表到某个项目组或者其他类型
	 * @param isReal
	 *            作为 relevancy 发送，为 -1 时不发送
	 * @return 发表的素材返回
	 * @throws BizFailure
	 * @throws ZYException 
	 */
	private static String pSync(String companyId, String content,
			String picture, String file, int relType, int isReal) throws BizFailure, ZYException {
		
		JsonElement jsonResult = null;
		// Only exactly -1 omits the key. For example, isReal 0 still goes out as relevancy=0.
		if (isReal != -1) {
			jsonResult = request(MODULE_WEIBO, "publish_sync",
					"company_id", companyId, "content", content, "reltype",
					relType, "pic", picture, "file", file, "relevancy",
					isReal);
		} else {
			jsonResult = request(MODULE_WEIBO, "publish_sync",
					"company_id", companyId, "content", content, "reltype",
					relType, "pic", picture, "file", file);
		}
		
		try {
			return jsonResult.toString();
		} catch (Exception e) {
			throw new ZYException();
		}
	}

	
	private static String pgwWithSina(String companyId, String content,
			String picture, String file, int relType, String revelancy, String addonTypeData) throws BizFailure, ZYException {
		// Group variant of pwWithSina: it adds relevancy and relprivacy 1 alongside
		// addon_type_data.
		JsonElement jsonResult = request(MODULE_WEIBO, "publish", "company_id", companyId,
				"content", content, "reltype", relType, "relevancy", revelancy,
				"relprivacy", 1, "pic", picture, "file", file, "addon_type_data", addonTypeData);
		try {
			return jsonResult.toString();
		} catch (Exception e) {
			throw new ZYException();
		}
	}
	
	/**
	 * 获取关注微博
	 * 
	 * @param companyId
	 *            获取该公网ID
	 * @param max_id
	 *            最大id
	 * @param pagesize
	 *            获取条目数
	 * @param hasTop
	 *            是否包含置顶信息(int 1:getTop, 0:not get)
	 * @param app_id
	 * @return 返回 json字符串
	 * @throws BizFailure
	 * @throws ZYException 
	 */
	private static String retrieveFriendsWeibos(int companyId, int max_id,
			int pagesize, int hasTop, String app_id) throws BizFailure, ZYException {
		// The app id travels as an app-id header, not as a form field.
		HashMap<String, Object> map = buildeHeader("app-id", app_id);
		JsonElement jsonResult = null;
		// A positive max_id is sent in place of count, so no page size goes out on that branch.
		// For example, max_id 120 sends company_id, max_id=120 and include_top only. A max_id of 0
		// or less sends count=pagesize instead.
		if (max_id > 0) {
			jsonResult = request(MODULE_WEIBO, "friends_timeline", map,
					"company_id", companyId, "max_id", max_id, "include_top",
					hasTop);
		} else {
			jsonResult = request(MODULE_WEIBO, "friends_timeline", map,
					"company_id", companyId, "count", pagesize, "include_top",
					hasTop);
		}

		return jsonResult.toString();
	}

	/**
	 * 获取指定公网的微博数据
	 * 
	 * @param companyId
	 *            当前公网ID
	 * @param maxId
	 *            最大id
	 * @param pagesize
	 *            每页大小
	 * @param hasTop
	 *            是否包含置顶信息
	 * @param app_id
	 * @return 返回json 字符串
	 * @throws BizFailure
	 * @throws ZYException 
	 */
	private static String retrieveWeibos(int companyId, int maxId, int pagesize, int hasTop, String app_id)
			throws BizFailure, ZYException {
		HashMap<String, Object> map = buildeHeader("app-id", app_id);
		JsonElement jsonResult = null;
		// Same paging choice as the friends timeline: max_id replaces count when it is positive.
		if (maxId > 0) {
			jsonResult = request(MODULE_WEIBO, "public_timeline", map,"company_id",
					companyId, "max_id", maxId, "include_top", hasTop);
		} else {
			jsonResult = request(MODULE_WEIBO, "public_timeline", map, "company_id",
					companyId, "count", pagesize, "include_top", hasTop);
		}

		return jsonResult.toString();
	}
	
	/**
	 * 发分享
	 * 
	 * @param companyId 发表到某公网ID
	 * @param content 内容
	 * @param imageInfo 图片信息
	 * @param file 文件
	 * @param voice 音频
	 * @param audio 音频
	 * @param video 视频
	 * @param accessories 附件
	 * @return 返回该条weibo对象
	 * @throws BizFailure
	 * @throws ZYException 
	 */
	public static Weibo publishWeibo(
			int companyId, 
			String content,
			String imageInfo,
			String file,
			String voice, 
			String audio, 
			String video, 
			String accessories
			) throws BizFailure, ZYException {
		JSONObject jsonData = null;
		try {
			// The reply must parse as a single JSON object. If it doesn't, this method returns
			// null instead of throwing, so callers must check for null.
			jsonData = new JSONObject(pw(String
					.valueOf(companyId), content, imageInfo, file, voice,
					audio, video, accessories, Weibo.REL_TYPE_DEFAULT));
			return new Weibo(jsonData);
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * 发分享
	 * 
	 * @param content 内容
	 * @param imageInfo 图片信息
	 * @param type 关联ID
	 * @return 返回该条weibo对象
	 * @throws BizFailure
	 * @throws ZYException 
	 */
	public static Weibo publishWeibo(
			String content,
			String imageInfo,
			int type) throws BizFailure, ZYException {
		JSONObject jsonData = null;
		try {
			// Posts with the literal company id "1" and an empty JSON array as file. The type
			// argument is sent as relevancy, with relprivacy 1.
			jsonData = new JSONObject(pw("1",
					content, imageInfo, "[]", Weibo.REL_TYPE_GROUP, String.valueOf(type)));
			return new Weibo(jsonData);
		} catch (JSONException e) {
			return null;
		}
	}
	
	public static void shareWeiboToOrgs(
			String companyId, 
			String content,
			String imageInfo,
			String file,
			String voice, 
			String audio, 
			String video, 
			String accessories
			) throws BizFailure, ZYException {

			// The publish reply is discarded, so only exceptions thrown on the way reach the
			// caller.
			pw(companyId, content, imageInfo, file, voice,
					audio, video, accessories, Weibo.REL_TYPE_DEFAULT);

	}
	
	public static void shareWeiboToOrgs(
			String companyId, 
			String content,
			String imageInfo,
			String file,
			String addonTypeData
			) throws BizFailure, ZYException {

			// The reply is discarded here as well.
			pwWithSina(companyId, content, imageInfo, file, Weibo.REL_TYPE_DEFAULT, addonTypeData);

	}
	
	/**
	 * 发表文件消息
	 * 
	 * 
	 * @param companyId
	 * @param content
	 *            内容
	 * @param pic
	 *            图片
	 * @param file
	 *            文件
	 * @param isRealName
	 *            作为 relevancy 发送
	 * @return 发表的素材返回
	 * @throws BizFailure
	 * @throws ZYException 
	 */
	public static Weibo publishSync(String companyId, String content,
			String pic, String file, int isRealName) throws BizFailure, ZYException {
		JSONObject jsonResult = null;
		try {
			// The file argument is sent as given. relType is 8 and isRealName
			// goes out as relevancy; if it is -1, relevancy is omitted.
			jsonResult = new JSONObject(pSync(companyId, content, pic,
					file, Weibo.REL_TYPE_GROUP, isRealName));
			return new Weibo(jsonResult);
		} catch (JSONException e) {
			return null;
		}

	}

	/**
	 * 发表文件消息
	 * 
	 * 
	 * @param companyId
	 * @param content
	 *            内容
	 * @param pic
	 *            图片
	 * @param file
	 *            文件
	 * @return 发表的素材返回
	 * @throws BizFailure
	 * @throws ZYException 
	 */
	public static Weibo publishSync(String companyId, String content,
			String pic, String file) throws BizFailure, ZYException {
		JSONObject jsonResult = null;
		try {
			// The file argument is sent as given here too. relType 0 together with -1 means no relevancy
			// key is sent at all.
			jsonResult = new JSONObject(pSync(companyId, content, pic,
					file, Weibo.REL_TYPE_DEFAULT, -1));
			return new Weibo(jsonResult);
		} catch (JSONException e) {
			return null;
		}

	}
	
	public static void shareWeiboToGroups(
			String content,
			String imageInfo,
			String file,
			String revelancy
			) throws BizFailure, ZYException {

			// Group share with the fixed company id "1". The reply is discarded.
			pw("1", content, imageInfo,
					file, Weibo.REL_TYPE_GROUP, revelancy);
	}
	
	public static void shareWeiboToGroups(
			String content,
			String imageInfo,
			String file,
			String revelancy,
			String addonTypeData
			) throws BizFailure, ZYException {

			// Same as the overload above, with addon_type_data added.
			pgwWithSina("1", content, imageInfo,
					file, Weibo.REL_TYPE_GROUP, revelancy, addonTypeData);
	}

	/**
	 * 获取所有微博
	 * 
	 * @param hasTop
	 *            是否包含置顶信息
	 * @param app_id
	 * @return 返回微博集合
	 * @throws ZYException 
	 */
	public static List<BaseModel> retrieveWeibos(int hasTop, String app_id)
			throws BizFailure, ZYException {
		// A maxId of 0 makes the private helper take its count branch, so this call loads the
		// first page.
		return retrieveWeibos(0, hasTop, app_id);
	}

	/**
	 * 获取微博详情
	 * 
	 * @param id
	 * @return
	 * @throws BizFailure
	 * @throws ZYException 
	 */
	public static Weibo getWeiboDetail(int id) throws BizFailure, ZYException {
		// Unlike the publish methods, a reply that can't be parsed as an object raises ZYException
		// here instead of returning null.
		JsonElement jsonResult = request(MODULE_WEIBO, "show",
				"id", id);
		try {
			JSONObject jsonData = new JSONObject(jsonResult.toString());
			return new Weibo(jsonData);
		} catch (JSONException e) {
			throw new ZYException();
		}
	}

	/**
	 * 获取关注微博
	 * 
	 * @param maxId
	 *            最大id
	 * @param hasTop
	 *            是否包含置顶信息
	 * @param app_id
	 * @return 返回微博集合
	 * @throws ZYException 
	 */
	public static List<BaseModel> retrieveFriendsWeibos(int maxId, int hasTop, String app_id)
			throws BizFailure, ZYException {
		// The company id comes from the current user's default org, and the page size comes from
		// DEFAULT_PAGE_COUNT.
		return constructWeiboList(retrieveFriendsWeibos(App.getCurrentUser()
				.getDefaultOrgId(), maxId, DEFAULT_PAGE_COUNT, hasTop, app_id));
	}
	
	public static List<BaseModel> retrieveWeibos(int maxId, int hasTop, String app_id)
			throws BizFailure, ZYException {
		return constructWeiboList(retrieveWeibos(App.getCurrentUser().getDefaultOrgId(), maxId, DEFAULT_PAGE_COUNT, hasTop, app_id));
	}

	/**
	 * @param weiboId
	 *            该Id可以是weiboId,该weibo只能属于一公网或个人
	 * @throws BizFailure
	 * @throws ZYException 
	 */
	public static void setCardWeiboRead(int weiboId) throws BizFailure, ZYException {
		// The reply is ignored. Only exceptions thrown by request reach the caller.
		request(MODULE_WEIBO, "set_readed", "weibo_id", weiboId);
	}

	/**
	 * 删除某微博
	 * 
	 * @param id
	 * @throws BizFailure
	 * @throws ZYException 
	 */
	public static void deleteWeibo(int id) throws BizFailure, ZYException {
		request(MODULE_WEIBO, "destroy", "id", id);
	}

	/**
	 * 将json数组解析为微博列表
	 * 
	 * @param json
	 *            微博json数组
	 * @return 返回所有微博
	 * @throws ZYException 
	 */
	private static List<BaseModel> constructWeiboList(String json) throws ZYException {
		try {
			List<BaseModel> list = new ArrayList<BaseModel>();
			// The whole string must be a JSON array. Each element must also be an object, because
			// getJSONObject sits outside the inner try: a non-object element fails the whole list
			// with ZYException.
			JSONArray jArray = new JSONArray(json);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObject = jArray.getJSONObject(i);
				try {
					// Only a Weibo constructor failure is skipped, and only for that element. For
					// example, a two-object array where the second object lacks required fields
					// yields a one-item list.
					list.add(new Weibo(jObject));
				} catch (JSONException e) {
				}
			}
			return list;
		} catch (JSONException e) {
			throw new ZYException();
		}
	}

	public static List<BaseModel> retrieveWeibosOfUser(int userId) throws BizFailure, ZYException {
		return retrieveWeibosOfUser(userId, 0);
	}

	public static List<BaseModel> retrieveWeibosOfUser(int userId, int max_id)
			throws BizFailure, ZYException {
		JsonElement jsonResult = null;
		// Unlike the timelines above, count is sent on both branches, and max_id is added only
		// when it is positive.
		int companyId = App.getCurrentUser().getDefaultOrgId();
		if (max_id > 0) {
			jsonResult = request(MODULE_WEIBO, "user_timeline",
					"company_id", companyId, "user_id", userId, "max_id",
					max_id, "count", DEFAULT_PAGE_COUNT);
		} else {
			jsonResult = request(MODULE_WEIBO, "user_timeline",
					"company_id", companyId, "user_id", userId, "count", DEFAULT_PAGE_COUNT);
		}

		return constructWeiboList(jsonResult.toString());
	}

	public static List<BaseModel> retrieveWeibosOfTopic(int companyId,
			String key) throws BizFailure, ZYException {
		return retrieveWeibosOfTopic(companyId, key, 0);
	}

	public static List<BaseModel> retrieveWeibosOfTopic(int companyId,
			String key, int max_id) throws BizFailure, ZYException {
		JsonElement jsonResult = null;
		// Topic search follows the same max_id rule, and key is sent as given.
		if (max_id > 0) {
			jsonResult = request(MODULE_WEIBO, "search",
					"company_id", companyId, "key", key, "max_id", max_id,
					"count", DEFAULT_PAGE_COUNT);
		} else {
			jsonResult = request(MODULE_WEIBO, "search",
					"company_id", companyId, "key", key, "count", DEFAULT_PAGE_COUNT);
		}

		return constructWeiboList(jsonResult.toString());
	}

	public static List<Topic> retrieveTopics() throws BizFailure, ZYException {
		int companyId = App.getCurrentUser().getDefaultOrgId();
		String jsonResult = request(MODULE_WEIBO, "topics",
				"company_id", companyId, "count", DEFAULT_PAGE_COUNT).toString();
		List<Topic> topics = new ArrayList<Topic>();
		// Section titles are localized strings. Each one is inserted as a header Topic, built with
		// the second argument true, just before its items.
		String hotTopic = App.getAppContext().getString(R.string.hot_topic);
		String myTopic = App.getAppContext().getString(R.string.new_topic);

		try {
			JSONObject jObject = new JSONObject(jsonResult);
			// The "my" section always comes before "hot". A missing key adds neither a header nor
			// items. A key that is present but not an array throws, and the whole call fails with
			// ZYException.
			if (jObject.has("my")) {
				topics.add(new Topic(myTopic, true));
				JSONArray myTopics = jObject.getJSONArray("my");

				for (int i = 0; i < myTopics.length(); i++) {
					try {
						JSONObject jsonObject = myTopics.getJSONObject(i);
						// Elements that aren't objects or fail Topic parsing are skipped silently,
						// so a header stays in the list even if every item under it is dropped.
						topics.add(new Topic(jsonObject));
					} catch (JSONException e) {
					}
				}
			}

			if (jObject.has("hot")) {
				topics.add(new Topic(hotTopic, true));
				JSONArray hotTopics = jObject.getJSONArray("hot");
				for (int i = 0; i < hotTopics.length(); i++) {
					try {
						JSONObject jsonObject = hotTopics.getJSONObject(i);
						topics.add(new Topic(jsonObject));
					} catch (JSONException e) {
					}
				}
			}
		} catch (JSONException e) {
			throw new ZYException(e);
		}

		return topics;
	}

	public static List<OrgStructNode> retrieveContacts(int companyId) throws BizFailure, ZYException {
		String json = request(MODULE_WEIBO, "getContacts",
				"company_id", companyId).toString();
		List<OrgStructNode> orgStructNodeList=new ArrayList<OrgStructNode>();
		try {
			JSONObject jObject = new JSONObject(json);
			// Departments are added first with the flag true, and employees after them with the
			// flag false.
			JSONArray jArray=jObject.getJSONArray("depts");
			for (int i = 0; i < jArray.length(); i++) {
				try {
					JSONObject jsonObject = jArray.getJSONObject(i);
					orgStructNodeList.add(new OrgStructNode(true, new Department(jsonObject)));
				} catch (JSONException e) {
				}
			}
			// Both depts and emps must be arrays. If emps is missing, the departments already
			// collected are lost, because ZYException is thrown.
			jArray=jObject.getJSONArray("emps");
			for (int i = 0; i < jArray.length(); i++) {
				try {
					JSONObject jsonObject = jArray.getJSONObject(i);
					orgStructNodeList.add(new OrgStructNode(false, new Employee(jsonObject)));
				} catch (JSONException e) {
				}
			}
		} catch (JSONException e) {
			throw new ZYException();
		}
		
		return orgStructNodeList;
	}

	public static AddedAttachment uploadPic(File file) throws ZYException, BizFailure {
		// The picture is compressed to bytes before the upload. The form field is named pic and
		// the original file name is kept.
		byte[] picture = Compress.compressPictureToByteArray(App.getAppContext(), file);
		JsonElement jsonResult = upload(buildRequestUrl(MODULE_WEIBO,
				"upload"), new FormFile(picture, file.getName(), "pic"),
				"company_id", App.getCurrentUser().getDefaultOrgId());
		// AddedAttachment receives both the raw reply text and the local file.
		return new AddedAttachment(jsonResult.toString(), file);
	}

	public static AttachVideo uploadVideo(File file) throws ZYException, BizFailure {
		// Unlike uploadPic, the video is uploaded as the file itself under the video field, with
		// no compression step.
		JsonElement element = upload(buildRequestUrl(MODULE_WEIBO, "upload"),
				new FormFile(file, "video"), "company_id", App.getCurrentUser().getDefaultOrgId());
		// Gson maps the reply onto AttachVideo, and the raw JSON text is then stored through
		// setJsonString, whose return value is what the caller gets.
		return new GsonBuilder().create().fromJson(element, AttachVideo.class)
				.setJsonString(element.toString());
	}

	public static List<BaseModel> retrieveComments(int weiboId) throws BizFailure, ZYException {
		return retrieveComments(weiboId, 0);
	}

	public static List<BaseModel> retrieveComments(int weiboId, int maxId) throws BizFailure, ZYException {
		// max_id is always sent, including the 0 that comes from the one-argument overload.
		String json = request(MODULE_WEIBO, "comments",
				"id", weiboId, "max_id", maxId).toString();
		try {
			List<BaseModel> list = new ArrayList<BaseModel>();
			JSONArray jArray = new JSONArray(json);
			for (int i = 0; i < jArray.length(); i++) {
				// Same rules as constructWeiboList: a non-object element fails the call, and a
				// failing Comment constructor only skips that element.
				JSONObject jObject = jArray.getJSONObject(i);
				try {
					list.add(new Comment(jObject));
				} catch (JSONException e) {
				}
			}
			return list;
		} catch (JSONException e) {
			throw new ZYException();
		}
	}

	public static int deleteComment(int id) throws BizFailure, ZYException {
		// The reply must be a single number, which getAsInt turns into the return value. Gson
		// throws otherwise.
		return request(MODULE_WEIBO, "commentDestroy",
				"company_id", App.getCurrentUser().getDefaultOrgId(), "id", id).getAsInt();
	}

	public static BaseModel comment(int companyId, Comment c) throws BizFailure, ZYException {
		ZYAudio audio = c.getAudio();
		// transpond is the ordinal of the comment's type enum, so reordering that enum's constants
		// changes the value the server receives. voice is an empty string when the comment has no
		// audio.
		String json = request(MODULE_WEIBO, "comment_new",
				"weibo_id", c.getWeibo().getWeiboId(), "transpond", c
						.getType().ordinal(), "comment_content", c
						.getContent(), "reply_comment_id", c
						.getReplyCommentId(), "company_id", companyId, "voice",
				(audio == null ? "" : audio.toJsonString())).toString();
		try {
			JSONObject jObject = new JSONObject(json);
			return new CTResult(jObject);
		} catch (JSONException e) {
			throw new ZYException(e);
		}
	}

	public static BaseModel forward(int companyId, int currentUserId,
			Weibo weibo, boolean forwardCommentToo) throws BizFailure, ZYException {
		// content is taken from the passed weibo, while transpond_id comes from its
		// getTranspond(), which must not return null. reply_data is 1 when the comment is
		// forwarded too, otherwise 0.
		String json = request(MODULE_WEIBO, "repost_new", "content",
				weibo.getContent(), "company_id", companyId, "current_id",
				currentUserId, "transpond_id",
				weibo.getTranspond().getWeiboId(), "reply_data",
				forwardCommentToo ? 1 : 0).toString();
		try {
			return new CTResult(new JSONObject(json));
		} catch (JSONException e) {
			throw new ZYException(e);
		}
	}

	public static void likeWeibo(int id) throws BizFailure, ZYException {
		// getAsInt is still evaluated even though its value is dropped, so a non-numeric reply
		// throws from Gson. The like call includes company_id, and the unlike call below does not.
		request(MODULE_WEIBO, "weibo_like",
				"company_id", App.getCurrentUser().getDefaultOrgId(), "id", id).getAsInt();
	}

	public static void unlikeWeibo(int id) throws BizFailure, ZYException {
		request(MODULE_WEIBO, "weibo_unlike", "id", id).getAsInt();
	}

	public static List<BaseModel> retrieveMentions(int startId)
			throws BizFailure, ZYException {
		// startId is sent as max_id.
		String json = request(MODULE_WEIBO, "mentions",
				"max_id", startId, "count", DEFAULT_PAGE_COUNT).toString();
		return constructWeiboList(json);
	}

	public static List<BaseModel> retrieveMyAppComments(int page_no)
			throws BizFailure, ZYException {
		// page_no goes out as max_id, not as a page number.
		JsonElement jsonResult = request(MODULE_WEIBO,
				"comments_receive_global", "max_id", page_no, "count", DEFAULT_PAGE_COUNT);

		// The reply is parsed with the shared Gson from GsonFactory. The result is then copied
		// into a BaseModel list, because a List<MyAppComment> isn't assignable to a
		// List<BaseModel>.
		List<MyAppComment> remoteList = GsonFactory.getSupplyDemandGson()
				.fromJson(jsonResult, new TypeToken<List<MyAppComment>>() {
				}.getType());

		List<BaseModel> list = new ArrayList<BaseModel>();
		list.addAll(remoteList);

		return list;
	}
	
	public static List<BaseModel> retrieveMyWeiboComments(int max_id)
			throws BizFailure, ZYException {
		String json = request(MODULE_WEIBO,
				"comments_receive_weibo", "max_id", max_id, "count", DEFAULT_PAGE_COUNT).toString();
		List<BaseModel> list = new ArrayList<BaseModel>();
			
		try {
			JSONArray jArray = new JSONArray(json);
			JSONObject jObject = null;
			for (int i = 0; i < jArray.length(); i++) {
				// Items that fail to parse are skipped. Only a reply that isn't an array fails the
				// whole call.
				try {
					jObject = jArray.getJSONObject(i);
					list.add(new MyWeiboComment(jObject));
				} catch (JSONException e) {
				}
				
			} 
			
		} catch (JSONException e) {
			throw new ZYException(e);
		}
			
		return list;
	}

	public static List<BaseModel> retrieveLikedWeibos(int maxId)
			throws BizFailure, ZYException {
		String json = request(MODULE_WEIBO, "notify_like",
				"max_id", maxId, "count", DEFAULT_PAGE_COUNT).toString();
		
		
		try {
			// Items are collected as LikedWeibo and then copied into a BaseModel list, for the
			// same generic-typing reason as above.
			List<LikedWeibo> list = new ArrayList<LikedWeibo>();
			JSONArray jArray = new JSONArray(json);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObject = jArray.getJSONObject(i);
				try {
					list.add(new LikedWeibo(jObject));
				} catch (JSONException e) {
				}
			}
			
			List<BaseModel> remoteList = new ArrayList<BaseModel>();
			remoteList.addAll(list);
			
			return remoteList;
			
		} catch (JSONException e) {
			throw new ZYException(e);
		}
	}
	
	public static List<BaseModel> retrieveNotices()
			throws BizFailure, ZYException {
		String json = request(MODULE_WEIBO, "notify_notice").toString();
		
		try {
			JSONObject jObject = new JSONObject(json);
			
			GsonBuilder builder = new GsonBuilder();
			builder.serializeNulls();
			Gson gson = builder.create();	
			// freshman is read as a string and then parsed by Gson. A missing key or bad JSON ends
			// in ZYException through the catch-all below.
			List<FreshmanNotice> newNoticeList = gson
					.fromJson(jObject.getString("freshman"), new TypeToken<List<FreshmanNotice>>() {
					}.getType());
			
			List<SysNotice> remoteSysNoticeList = new ArrayList<SysNotice>();
			
			JSONArray jArray = jObject.getJSONArray("sys_notice");
			for (int i = 0; i < jArray.length(); i++) {	
				JSONObject jItem = jArray.getJSONObject(i);
				// Each notice is read twice: Gson maps its fields from the element's text, and
				// jItem is kept for reading the raw body.
				SysNotice sysNotice = gson.fromJson(jArray.getString(i),
						SysNotice.class);
				if (sysNotice.getRelType() == NoticeItem.REL_TYPE_3RD_APP) { // 该关联类型需要额外解析body部分
					sysNotice.setBody(jItem.getString("body"));
				}
				remoteSysNoticeList.add(sysNotice);
			}
			
			List<BaseModel> localNoticeList = new ArrayList<BaseModel>();
			// A section header is added only when that section is non-empty. For example, two
			// freshman notices and no system notices give three items: the freshman header and the
			// two notices.
			if (newNoticeList.size() > 0) {
				localNoticeList.add(new NoticeItem(R.string.freshman, true));
				for (FreshmanNotice freshman : newNoticeList) {
					localNoticeList.add(new NoticeItem(freshman));
				}
			}
			
			if (remoteSysNoticeList.size() > 0) {
				localNoticeList.add(new NoticeItem(R.string.sys_notice, true));
				for (SysNotice sysNotice : remoteSysNoticeList) {
					localNoticeList.add(new NoticeItem(sysNotice));
				}
			}
						
			return localNoticeList;
		} catch (Exception e) {
			throw new ZYException(e);
		}
	}
	
	/**
	 * 线索-内容赞用户列表
	 * @param weiboId
	 * @param maxId
	 * @param count
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static List<BaseModel> getWeiboLikedUsers(int weiboId, int maxId, int count)
			throws BizFailure, ZYException {
		List<BaseModel> items = new ArrayList<BaseModel>();
		// count is supplied by the caller here, not taken from DEFAULT_PAGE_COUNT.
		JsonElement jsonResult = request(MODULE_WEIBO, "weibo_like_person",
				"id", weiboId, "max_id", maxId, "count", count);
		GsonBuilder builder = new GsonBuilder();
		builder.serializeNulls();
		Gson gson = builder.create();
		List<WeiboLikedUser> likedUsers = gson.fromJson(jsonResult, new TypeToken<List<WeiboLikedUser>>() {
		}.getType());
		items.addAll(likedUsers);
		return items;
	}

	
	/**
	 * @param weiboId
	 * @param transpondId
	 * @param maxId 用于分页获取
	 * @param count 
	 * @return weibos
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static List<BaseModel> getTranspondWeibos( int weiboId, int transpondId, int maxId, int count)
			throws BizFailure, ZYException {
		// Both the post id and its transpond id are sent, and the reply is parsed with the same
		// rules as the other post lists.
		return constructWeiboList(request(MODULE_WEIBO, "weibo_transpond", "id", weiboId, "transpond_id", transpondId, "max_id", maxId, "count", count).toString());
	}
	
	/**
	 * 获取热门话题
	 * @param companyId
	 * @param pageNo 
	 * @param count
	 * @param app_id
	 * @return
	 * @throws BizFailure
	 * @throws ZYException 
	 */
	public static List<BaseModel> retrieveHotTopics(int companyId, int pageNo, int count, String app_id) throws BizFailure, ZYException{
		// This list pages by page number, not max_id, and sends the app-id header.
		JsonElement jsonResult = request(MODULE_WEIBO, "topics_with_weibo", buildeHeader("app-id", app_id),
			  "company_id", companyId, "page", pageNo, "count", count);
		
		GsonBuilder builder = new GsonBuilder();
		builder.serializeNulls();
		Gson gson = builder.create();
		List<Topic> remoteList = gson.fromJson(jsonResult, new TypeToken<List<Topic>>() {
		}.getType());
		
		// 去掉微博内容为空的话题
		for(Iterator<Topic> j = remoteList.iterator();j.hasNext();){
			// Removal goes through the iterator, so the list can shrink during the loop without a
			// ConcurrentModificationException. For example, five topics with two empty contents
			// leave three.
			Topic topic = j.next();
			if(StringUtil.isEmpty(topic.getWeiboContent()))
				j.remove();
		}
		List<BaseModel> list = new ArrayList<BaseModel>();
		list.addAll(remoteList);

		return list;
	}
	
	//精简的，不带weibo
	public static List<BaseModel> retrieveSimpleHotTopics() throws BizFailure, ZYException{
		// No parameters and no filtering: unlike retrieveHotTopics, topics with empty content are
		// kept.
		JsonElement jsonResult = request(MODULE_WEIBO, "hot_topics");
		
		GsonBuilder builder = new GsonBuilder();
		builder.serializeNulls();
		Gson gson = builder.create();
		List<Topic> remoteList = gson.fromJson(jsonResult, new TypeToken<List<Topic>>() {
		}.getType());
		
		List<BaseModel> list = new ArrayList<BaseModel>();
		list.addAll(remoteList);

		return list;
	}
	
	/**
	 * 当期公网下某话题的线索
	 * 
	 * @param companyId
	 *            当期公网
	 * @param key
	 *            话题
	 * @param page
	 *            当前页面
	 * @param count
	 *            最大数量
	 * @param app_id
	 * @return
	 * @throws BizFailure
	 * @throws ZYException 
	 */
	public static List<BaseModel> retrieveWeibosByHotTopic(int companyId,
			String key, int page, int count, String app_id) throws BizFailure, ZYException {
		// page and count are sent as given, along with the app-id header. The reply is parsed by
		// constructWeiboList.
		return constructWeiboList(request(MODULE_WEIBO,
				"topic_weibo_list", buildeHeader("app-id", app_id), "company_id", companyId, "key", key, "page", page, "count", count).toString());
	}
	
	// weibo转移接口
	public static void transferWeibo(int weiboId, int companyId) throws BizFailure, ZYException {
		// Moves the post to the given company id. The reply is ignored.
		request(MODULE_WEIBO, "changeWeiboOrg",
				"weibo_id", weiboId, "company_id", companyId);
	}
}
