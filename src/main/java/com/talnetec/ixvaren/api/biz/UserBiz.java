/*
 * Calls the UserApi module for token exchange, profile reads and updates, message counts, search,
 * news, avatar upload, phone and MAC binding, QR login and password changes. Most methods post
 * named parameters through request and map the reply with Gson; getUserInfo instead builds the URL
 * itself and passes the access token explicitly. getUserInfo also reorders the organization list
 * so the official one comes first.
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
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Headline;
import com.talnetec.ixvaren.model.NewMessageCount;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.model.Token;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.model.UserDetail;

import java.io.File;
import java.util.List;

public class UserBiz extends BaseBiz {
	/**
	 * 模块名。
	 */
	public static final String MODULE_USER = "UserApi";

	/**
	 * 用三方信任应用的token获取自己的token
	 * 
	 * @param accessToken
	 *            三方信任应用的token
	 * @param clientId
	 *            三方信任管理端生成的clientId
	 * @return 返回自己的access_token 参考这个类的toString
	 * @throws cn.ixvaren.exceptions.ZYException
	 */
	public static Token accessToken(String accessToken, String clientId) throws ZYException, BizFailure {
		// Exchanges a trusted third-party app's token and client id for this service's own token.
		JsonElement jsonEle = request(MODULE_USER, "getTalnetecToken", "op_access_token", accessToken, "client_id", clientId);

		Gson gson = new GsonBuilder().create();

		return gson.fromJson(jsonEle, Token.class);
	}

	/**
	 * 调用UserApi模块的user_info方法。
	 * 
	 * @return
	 * @throws cn.ixvaren.exceptions.BizFailure
	 * @throws cn.ixvaren.exceptions.ZYException
	 */
	public static User getUserInfo(String accessToken) throws BizFailure, ZYException {
		// Uses doRequest with a URL from buildRequestUrl and an explicit access_token parameter
		// instead of the shorter request helper.
		JsonElement jsonEle = doRequest(null, false, buildRequestUrl(MODULE_USER, "user_info"), null, "access_token", accessToken);

		Gson gson = new GsonBuilder().serializeNulls().create();
		User user = gson.fromJson(jsonEle, User.class);

		// 官方组织置于第一位
		List<Organization> orgList = user.getOrganizations();

		if (orgList != null) {
			// A probe holding only the official id is searched for, so it matches only if
			// Organization.equals compares by id.
			Organization o = new Organization();
			o.setId(AppConfig.OFFICIAL_ORG_ID);
			int index = orgList.indexOf(o);

			if (index != -1) {
				// The real list element replaces the probe so the moved entry keeps all its
				// fields; for [A, Official, B] index is 1, and after remove and add(0) the list is
				// [Official, A, B].
				o = orgList.get(index);
				orgList.remove(index);
				orgList.add(0, o);
			}
		}

		return user;
	}

	/**
	 * 消息推送绑定
	 * 
	 * @param clientId
	 * @throws cn.ixvaren.exceptions.BizFailure
	 * @throws cn.ixvaren.exceptions.ZYException
	 */
	public static void bindClientForPush(String clientId) throws BizFailure, ZYException {
		request(MODULE_USER, "bindClient", "client_id", clientId);
	}

	/**
	 * 获取当前用户的详细资料
	 * 
	 * @return
	 * @throws cn.ixvaren.exceptions.BizFailure
	 * @throws cn.ixvaren.exceptions.ZYException
	 */
	public static UserDetail detail() throws BizFailure, ZYException {
		// Zero and null mean "not given" in detail(int, String), so this requests the current
		// user.
		return detail(0, null);
	}

	public static UserDetail detail(int userId) throws BizFailure, ZYException {
		return detail(userId, null);
	}

	public static UserDetail detail(String code) throws BizFailure, ZYException {
		return detail(0, code);
	}

	/**
	 * 获取用户详细资料
	 * 
	 * @param userId
	 * @param code
	 * @return
	 * @throws cn.ixvaren.exceptions.BizFailure
	 * @throws cn.ixvaren.exceptions.ZYException
	 */
	public static UserDetail detail(int userId, String code) throws BizFailure, ZYException {
		JsonElement jsonEle;

		// With neither key set no parameter is sent, which returns the current user's detail.
		if (userId == 0 && code == null) {
			jsonEle = request(MODULE_USER, "detail");
		} else {
			// userId wins when both are given: detail(5, "abc") sends only user_id 5. A userId of
			// 0 can never be requested explicitly.
			if (userId != 0) {
				jsonEle = request(MODULE_USER, "detail", "user_id", userId);
			} else {
				jsonEle = request(MODULE_USER, "detail", "code", code);
			}
		}

		Gson gson = new GsonBuilder().serializeNulls().create();

		return gson.fromJson(jsonEle, UserDetail.class);
	}

	/**
	 * 统计新消息
	 * 
	 * @return
	 * @param companyId
	 * @throws cn.ixvaren.exceptions.BizFailure
	 * @throws cn.ixvaren.exceptions.ZYException
	 */
	public static NewMessageCount countNew(int companyId, int earliestId) throws BizFailure, ZYException {
		// since_id carries earliestId, counting messages newer than that id in the given company.
		JsonElement jsonEle = request(MODULE_USER, "countNew", "company_id", companyId, "since_id", earliestId);
		Gson gson = new GsonBuilder().serializeNulls().create();
		return gson.fromJson(jsonEle, NewMessageCount.class);
	}

	/**
	 * 统计新消息
	 *
	 * @param allWeiboSinceId
	 * @return
	 * @throws cn.ixvaren.exceptions.BizFailure
	 * @throws cn.ixvaren.exceptions.ZYException
	 */
	public static NewMessageCount countNew(String allWeiboSinceId) throws BizFailure, ZYException {
		// company_id and since_id are sent as 0, and only all_weibo_since_id carries a real value.
		JsonElement jsonEle = request(MODULE_USER, "countNew", "company_id", 0, "since_id", 0, "all_weibo_since_id", allWeiboSinceId);
		Gson gson = new GsonBuilder().serializeNulls().create();
		return gson.fromJson(jsonEle, NewMessageCount.class);
	}

	/**
	 * 更新信息 传入sex,province,city,mood,birthday, 传入zdybh,zdy,bzrbh,bzr,
	 * 
	 * @param user
	 * @throws cn.ixvaren.exceptions.BizFailure
	 * @throws cn.ixvaren.exceptions.ZYException
	 */
	public static void update(User user) throws BizFailure, ZYException {
		// Null user_name, email and mood become empty strings; the other fields are passed as they
		// are.
		request(MODULE_USER, "update", "user_name", (user.getUserName() == null) ? "" : user.getUserName(), "email",
				(user.getEmail() == null) ? "" : user.getEmail(), "sex", user.getSex(), "province", user.getProvince(), "city",
				user.getCity(), "mood", (user.getMood() == null) ? "" : user.getMood(), "birthday", user.getBirthday(), "zdybh",
				user.getInstructorCode(), "zdy", user.getInstructorName(), "bzrbh", user.getHeadTeacherCode(), "bzr",
				user.getHeadTeacherName());
	}

	/**
	 * 更新头像
	 * 
	 * @param picFile
	 * @return url
	 * @throws cn.ixvaren.exceptions.BizFailure
	 * @throws cn.ixvaren.exceptions.ZYException
	 */
	public static String updateFace(File picFile) throws BizFailure, ZYException {
		String uploadUrl = buildRequestUrl(MODULE_USER, "updateFace");
		// The picture is compressed before upload, and the bytes go under the form field Filedata;
		// the reply is read as a string, the new avatar URL.
		byte[] cPic = Compress.compressPictureToByteArray(App.getAppContext(), picFile);
		FormFile file = new FormFile(cPic, picFile.getName(), "Filedata");
		JsonElement json = upload(uploadUrl, file);
		return json.getAsString();
	}

	/**
	 * 模糊搜索
	 * 
	 * @param key
	 * @return
	 * @throws cn.ixvaren.exceptions.BizFailure
	 * @throws cn.ixvaren.exceptions.ZYException
	 */
	public static List<BaseModel> searchUser(String key) throws BizFailure, ZYException {
		JsonElement jsonEle = request(MODULE_USER, "Fuzzy", "content", key);

		Gson gson = new GsonBuilder().serializeNulls().create();
		// Elements are built as User instances even though the returned list is typed by
		// BaseModel.
		return gson.fromJson(jsonEle, new TypeToken<List<User>>() {
		}.getType());
	}

	/**
	 * 获得动态数据
	 * 
	 * @param sinceId
	 * @return
	 * @throws cn.ixvaren.exceptions.BizFailure
	 * @throws cn.ixvaren.exceptions.ZYException
	 */
	public static List<Headline> getHeadlineInHome(int sinceId) throws BizFailure, ZYException {
		// sinceId is passed as since_id to page the news feed.
		JsonElement jsonEle = request(MODULE_USER, "get_news", "since_id", sinceId);
		Gson gson = new GsonBuilder().serializeNulls().create();
		return gson.fromJson(jsonEle, new TypeToken<List<Headline>>() {
		}.getType());
	}

	public static void bindMobile(String mobile, String verify) throws BizFailure, ZYException {
		request(MODULE_USER, "bind_mobile", "identity", mobile, "verify", verify);
	}

	public static void setMac(String mac, String title) throws BizFailure, ZYException {
		// title is sent under the parameter name code.
		request(MODULE_USER, "set_mac", "mac", mac, "code", title);
	}

	public static void qrLoginConfirm(String clientId, String timestamp) throws BizFailure, ZYException {
		// Both values are passed through as strings under clientId and timestamp.
		request(MODULE_USER, "qrLoginConfirm", "clientId", clientId, "timestamp", timestamp);
	}

	/**
	 * 修改密码接口
	 *
	 * @param pwd 加密后的密码
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static boolean updatePassword(String pwd) throws BizFailure, ZYException {
		// pwd must already be encrypted; it is sent as user_secret, and the reply is unboxed from
		// a Boolean.
		JsonElement b = request(MODULE_USER, "modifyPassword", "user_secret", pwd);
		return new Gson().fromJson(b, Boolean.class);
	}

	/**
	 * 登陆二次认证
	 *
	 * @param code   see {@link com.talnetec.ixvaren.model.QRScanResult}
	 * @param action see {@link com.talnetec.ixvaren.model.QRScanResult}
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static void twoFactorAuthenticationLoginConfirm(String code, String action) throws BizFailure, ZYException {
		// code and action are forwarded unchanged to the UserApi confirmation method.
		request(MODULE_USER, "twoFactorAuthenticationLoginConfirm", "code", code, "action", action);
	}
}
