/*
 * Client calls for the GroupApi module. Each public method passes the module name, an action name,
 * and alternating key and value arguments to the inherited request. It then either ignores the
 * response or turns the returned JsonElement into models. Most list calls page with a max_id
 * cursor and DEFAULT_PAGE_COUNT and parse with a fresh Gson. The two weibo lists are instead
 * reparsed with org.json through constructWeiboList, so each Weibo builds itself from a
 * JSONObject. share composes the post text on the client before sending it.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.AppBaseModel;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Group;
import com.talnetec.ixvaren.model.GroupMember;
import com.talnetec.ixvaren.model.SupplyDemand;
import com.talnetec.ixvaren.model.Topic;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.model.Weibo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupBiz extends BaseBiz {
	/**
	 * Passed as the module argument of every request in this class.
	 */
	public static final String MODULE_GROUP = "GroupApi";

	public static Group createGroup(String name, String description, String faceUrl) throws BizFailure,
			ZYException {
		// The description goes out as remark and the face URL as logo, under the official
		// organisation's company_id, and the response element is parsed straight into the new
		// Group.
		JsonElement jsonElement = request(MODULE_GROUP, "createGroup",
				"company_id", AppConfig.OFFICIAL_ORG_ID,
				"group_name", name, "remark", description, "logo", faceUrl);

		// serializeNulls only changes how Gson writes JSON, so it has no effect on the fromJson
		// calls here or in the other parsers of this file.
		Gson gson = new GsonBuilder()
		.serializeNulls()
		.create();

		return gson.fromJson(jsonElement, Group.class);
	}
	
	public static List<BaseModel> retrieveGroups(int userId, boolean isMy,
			int maxId, String groupName) throws BizFailure, ZYException {

		JsonElement jsonElement; 
		// The branches differ only in the all flag: isMy true sends all=1 and false sends all=0,
		// with the same max_id cursor, name filter and page size.
		if (isMy)
			jsonElement = request(MODULE_GROUP, "ReadGroupList", "company_id",
					AppConfig.OFFICIAL_ORG_ID, "user_id", userId, "all",
					1, "max_id", maxId, "group_name", groupName, "count",
					DEFAULT_PAGE_COUNT);
		else
			jsonElement = request(MODULE_GROUP, "ReadGroupList", "company_id",
					AppConfig.OFFICIAL_ORG_ID, "user_id", userId, "all",
					0, "max_id", maxId, "group_name", groupName, "count",
					DEFAULT_PAGE_COUNT);

		Gson gson = new GsonBuilder()
		.serializeNulls()
		.create();

		// The TypeToken keeps the List<Group> element type for Gson; a plain List.class would
		// yield generic maps instead of Group objects.
		Type has_read_times_list_type = new TypeToken<List<Group>>() {}.getType();
		List<Group> has_read_user_list = gson.fromJson(jsonElement,
				has_read_times_list_type);

		// Copied into a List<BaseModel> because Java generics do not let a List<Group> be returned
		// as List<BaseModel> directly.
		List<BaseModel> listData = new ArrayList<BaseModel>();
		listData.addAll(has_read_user_list);

		return listData;
	}
	
	/**
	 * Sends a join request for the group with the applicant's remark; the response is not read.
	 */
	public static void apply(int groupId, String remark) throws BizFailure, ZYException {
		request(MODULE_GROUP, "AddApply", "group_id", groupId, "remark", remark);
	}
	
	/**
	 * Approves another user's application under the official organisation; groupId travels as a
	 * string here while apply takes an int.
	 */
	public static void agreeApplication(String groupId, int targetUserId) throws BizFailure,
	ZYException {

		request(MODULE_GROUP, "AgreeApply", "group_id", groupId, "user_id",
				targetUserId, "company_id", AppConfig.OFFICIAL_ORG_ID);
	
	}

	/**
	 * Unlike agreeApplication, the caller supplies company_id instead of the official organisation
	 * id.
	 */
	public static void disagreeApplication(String groupId, int targetUserId, int companyId) throws BizFailure,
	ZYException {

		request(MODULE_GROUP, "IgnoreApply", "group_id", groupId, "user_id",
				targetUserId, "company_id", companyId);

	}
	/**
	 * Accepting sends both the invitation message id and the group id, while declining sends only
	 * the message id.
	 */
	public static void agreeInvitation(int messageId, String groupId) throws BizFailure, ZYException {
		request(MODULE_GROUP, "AgreeInvite", "message_id", messageId, "group_id", groupId);	
	}
	
	public static void disagreeInvitation(int messageId) throws BizFailure, ZYException {
		request(MODULE_GROUP, "IgnorInvite", "message_id", messageId);	
	}

	/**
	 * Maps each GroupMember onto a new User carrying only id, name, face, pinyin and sex; every
	 * other User field keeps the value a fresh User has. needAll is sent as a boolean in the all
	 * parameter.
	 */
	public static List<User> retrieveGroupMembers(int groupId, boolean needAll,
			int maxId) throws BizFailure, ZYException {
		JsonElement jsonElement = request(MODULE_GROUP, "GetGroupMembers",
				"group_id", groupId, "all", needAll, "max_id", maxId, "count",
				DEFAULT_PAGE_COUNT);

		Gson gson = new GsonBuilder()
		.serializeNulls()
		.create();

		List<GroupMember> members = gson.fromJson(jsonElement,
				new TypeToken<List<GroupMember>>() {}.getType());

		List<User> users = new ArrayList<User>();
		User user;
		for (GroupMember member : members) {
			user = new User();
			user.setId(member.getUserId());
			user.setUserName(member.getUserName());
			user.setFace(member.getUserFace());
			user.setPinYin(member.getUserNamePy());
			user.setSex(member.getSex());

			users.add(user);
		}

		return users;
	}

	/**
	 * 获得群组成员列表
	 * @param groupId
	 * @param maxId
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static List<BaseModel> retrieveGroupMembers(int groupId, int maxId)
			throws BizFailure, ZYException {

		// Same request as the overload above with all fixed to false, but the GroupMember objects
		// are returned as they are rather than converted to User.
		JsonElement jsonElement = request(MODULE_GROUP, "GetGroupMembers",
				"group_id", groupId, "all", false, "max_id", maxId, "count",
				DEFAULT_PAGE_COUNT);

		Gson gson = new GsonBuilder()
		.serializeNulls()
		.create();

		Type has_read_times_list_type = new TypeToken<List<GroupMember>>() {}.getType();
		List<GroupMember> has_read_user_list = gson.fromJson(jsonElement,
				has_read_times_list_type);

		List<BaseModel> listData = new ArrayList<BaseModel>();
		listData.addAll(has_read_user_list);

		return listData;
	}
	
	/**
	 * Sends company_id as the literal 1 with no paging parameters and parses the whole response as
	 * a list of Topic.
	 */
	public static List<Topic> retrieveGroupTopics(int groupId)
			throws BizFailure, ZYException {

		JsonElement jsonElement = request(MODULE_GROUP, "GetGroupTopics",
				"company_id", 1, "group_id", groupId);

		Gson gson = new GsonBuilder()
		.serializeNulls()
		.create();

		return gson.fromJson(jsonElement, new TypeToken<List<Topic>>() {}.getType());
	}
	
	/**
	 * 获得群组中某个话题的微博列表
	 * 
	 * @param topic
	 * @param groupId
	 * @param maxId
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static List<BaseModel> retrieveWeibosOfTopic(String topic, int groupId,
			int maxId) throws BizFailure, ZYException {

		// The topic is identified by its text rather than an id, alongside the usual max_id cursor
		// and page size.
		JsonElement jsonElement = request(MODULE_GROUP, "GetGroupTopicDetail",
				"topic", topic, "company_id", 1, "group_id", groupId, "max_id",
				maxId, "count", DEFAULT_PAGE_COUNT);

		// toString yields the JSON text of the response so constructWeiboList can reparse it with
		// org.json.
		return constructWeiboList(jsonElement.toString());
	}

	/**
	 * 获取内部微博
	 * @param groupId
	 * @param maxId
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static List<BaseModel> retrieveGroupWeibos(int groupId, int maxId)
			throws BizFailure, ZYException {
		JsonElement jsonElement = request(MODULE_GROUP, "GetGroupWeibo",
				"company_id", 1, "group_id", groupId, "max_id", maxId, "count",
				DEFAULT_PAGE_COUNT);
		
		return constructWeiboList(jsonElement.toString());
	}
	
	
	/**
	 * Builds one Weibo per array element through Weibo's JSONObject constructor. A Weibo whose
	 * constructor throws JSONException is logged and left out, so a three-item array with one bad
	 * entry yields two. An element that is not an object, or text that is not an array, fails in
	 * the outer try, and the whole call throws ZYException.
	 */
	private static List<BaseModel> constructWeiboList(String jsonStr)
			throws ZYException {
		try {
			List<BaseModel> resultList = new ArrayList<BaseModel>();
			JSONArray jsonArray = new JSONArray(jsonStr);
			JSONObject wbObj;

			for (int i = 0; i < jsonArray.length(); i++) {
				wbObj = jsonArray.getJSONObject(i);
				try {
					resultList.add(new Weibo(wbObj));
				} catch (JSONException e) {
					// 有可能有一个微博对象构造失败，跳过失败的这一个，继续构造其他的
					App.Logger.e("constructWeiboList", "exception", e);
				}
			}

			return resultList;
		} catch (JSONException e) {
			throw new ZYException();
		}
	}
	
	/**
	 * Returns the response read as a single int through getAsInt.
	 */
	public static int exit(int groupId) throws BizFailure, ZYException {		
		return request(MODULE_GROUP, "exitGroup", "group_id", groupId).getAsInt();
	}
	
	/**
	 * Deletes the group within the official organisation; the response is not read.
	 */
	public static void dispand(int groupId) throws BizFailure, ZYException {		
		request(MODULE_GROUP, "deleteGroup", "group_id", groupId, "company_id", AppConfig.OFFICIAL_ORG_ID);
	}
	
	/**
	 * The summary is cut to its first 100 characters plus "...", so a 150-character summary
	 * becomes 103. It is then wrapped in 【 】 after two spaces, with the remark and // placed
	 * before it when the remark is not empty. getSummary must not return null, since length() is
	 * called on it.
	 */
	public static void share(String group_ids, String remark, AppBaseModel model) throws BizFailure, ZYException {
		String sumary = model.getSummary();
		if (sumary.length() > 100) {
			sumary = sumary.substring(0, 100) + "...";
		}

		String weibo_content;
		if (StringUtil.isEmpty(remark)) {
			weibo_content = "  \u3010"
					+ sumary
					+ "\u3011";
		} else {
			weibo_content = "  \u3010"
					+ remark
					+ "//" + sumary
					+ "\u3011";
		}

		// Any model other than SupplyDemand is shared with the default relation type and relevancy
		// 0.
		int reltype = Weibo.REL_TYPE_DEFAULT;
		int relevancy = 0;

		if (model instanceof SupplyDemand) {
			SupplyDemand w = (SupplyDemand) model;

			// Any type other than SUPPLY is handled as a demand and gets the demand prefix string
			// and REL_TYPE_DEMAND.
			if (w.getType() == SupplyDemand.SupplyDemandType.SUPPLY) {
				weibo_content = App.getAppContext().getString(
						R.string.share_one_supply)
						+ weibo_content;
				reltype = Weibo.REL_TYPE_SUPPLY;
			}
			else {
				weibo_content = App.getAppContext().getString(R.string.share_one_demand)
				+ weibo_content;
				reltype = Weibo.REL_TYPE_DEMAND;
			}

			// The SupplyDemand id is sent as relevancy alongside the matching reltype.
			relevancy = w.getId();
		}

		// group_ids is sent as the caller's string without splitting or checking.
		request(MODULE_GROUP, "share", "group_ids", group_ids, "reltype", reltype,
				"relevancy", relevancy, "content", weibo_content);
	}	
}
