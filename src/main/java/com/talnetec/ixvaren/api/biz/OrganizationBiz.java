/*
 * Static calls for the organisation module. Each builds a request from the module name, an action
 * and name/value pairs, then turns the JSON answer into an Organization, a list of them typed as
 * BaseModel, an int state, or nothing. share also composes the posted text from the item's summary
 * and an optional comment, and picks reltype and relevancy from the item's type. No state is kept
 * between calls, and each parse builds its own Gson.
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
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.AppBaseModel;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.model.SupplyDemand;
import com.talnetec.ixvaren.model.Weibo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Static wrappers over BaseBiz.request for organisations (and wee courses, which are
 * organisations too). No code in the project names this module or its methods, so the module
 * "OrganizationApi" and the method names below follow the style of the sibling Biz classes; the
 * app's server stand-in answers to these names.
 */
public class OrganizationBiz extends BaseBiz {
	/**
	 * Module name passed first to every request in this class, so changing it moves all calls at
	 * once.
	 */
	public static final String MODULE_ORGANIZATION = "OrganizationApi";

	/**
	 * The current user's organisations; the items are Organization.
	 */
	public static List<BaseModel> retrieveOrganizations() throws BizFailure, ZYException {
		JsonElement jsonElement = request(MODULE_ORGANIZATION, "readMyOrgList");
		// The result is an empty list, never null, when the answer parses to null.
		return toModelList(jsonElement);
	}

	/**
	 * Pages by maxId; getAll asks for every organisation in normal use rather than only the
	 * user's own ("all" sends 1 or 0).
	 */
	public static List<BaseModel> searchOrganization(String key, int maxId, boolean getAll,
			int count, String appId) throws BizFailure, ZYException {
		// count is the page size here, while searchWeeCourse always uses DEFAULT_PAGE_COUNT; appId
		// is passed through unchanged.
		JsonElement jsonElement = request(MODULE_ORGANIZATION, "searchOrg", "key", key,
				"max_id", maxId, "all", getAll ? 1 : 0, "count", count, "app_id", appId);
		return toModelList(jsonElement);
	}

	public static List<BaseModel> searchWeeCourse(String key, int maxId, boolean getAll,
			String appId) throws BizFailure, ZYException {
		// Same parameters as searchOrganization but against the wee-course action, with the page
		// size fixed at DEFAULT_PAGE_COUNT.
		JsonElement jsonElement = request(MODULE_ORGANIZATION, "searchWeeCourse", "key", key,
				"max_id", maxId, "all", getAll ? 1 : 0, "count", DEFAULT_PAGE_COUNT, "app_id", appId);
		return toModelList(jsonElement);
	}

	/**
	 * @return the user's new state in the organisation (1 = member, otherwise the application is
	 *         pending)
	 */
	public static int joinOrganization(int orgId, String remark) throws BizFailure, ZYException {
		// The org id goes out under the key company_id, as in every call here that takes an
		// organisation.
		return request(MODULE_ORGANIZATION, "joinOrg", "company_id", orgId, "remark", remark)
				.getAsInt();
	}

	/**
	 * @return 1 when the user left the organisation, otherwise the organisation was deleted
	 */
	public static int exitOrganization(int orgId) throws BizFailure, ZYException {
		return request(MODULE_ORGANIZATION, "exitOrg", "company_id", orgId).getAsInt();
	}

	public static Organization createOrg(String name, String shortName, String summary,
			String logoUrl) throws BizFailure, ZYException {
		// The summary is sent under the key remark, and the answer is the created organisation,
		// parsed by toOrganization.
		return toOrganization(request(MODULE_ORGANIZATION, "createOrg", "name", name,
				"short_name", shortName, "remark", summary, "logo", logoUrl));
	}

	public static Organization createWeeCourse(String name, String shortName, String summary,
			String logoUrl) throws BizFailure, ZYException {
		return toOrganization(request(MODULE_ORGANIZATION, "createWeeCourse", "name", name,
				"short_name", shortName, "remark", summary, "logo", logoUrl));
	}

	public static Organization modifyOrg(int id, String name, String shortName, String summary,
			String logoUrl) throws BizFailure, ZYException {
		// The answer is parsed as the organisation after the change.
		return toOrganization(request(MODULE_ORGANIZATION, "modifyOrg", "company_id", id,
				"name", name, "short_name", shortName, "remark", summary, "logo", logoUrl));
	}

	public static Organization modifyWeeCourse(int id, String name, String shortName,
			String summary, String logoUrl) throws BizFailure, ZYException {
		return toOrganization(request(MODULE_ORGANIZATION, "modifyWeeCourse", "company_id", id,
				"name", name, "short_name", shortName, "remark", summary, "logo", logoUrl));
	}

	public static Organization getOneOrg(int id) throws BizFailure, ZYException {
		return toOrganization(request(MODULE_ORGANIZATION, "readOrg", "company_id", id));
	}

	/**
	 * Shares an app item to organisations, in the same form as GroupBiz.share: optional comment
	 * plus summary inside 【】; a SupplyDemand sets reltype 10 (supply) or 11 (demand) and
	 * relevancy to its id.
	 */
	public static void share(String orgIds, String comment, AppBaseModel model)
			throws BizFailure, ZYException {
		// Summaries longer than 100 characters are cut to their first 100 plus "...", so a
		// 130-character summary is sent as 103 characters.
		String summary = model.getSummary();
		if (summary.length() > 100) {
			summary = summary.substring(0, 100) + "...";
		}

		String content;
		// An empty comment leaves only the bracketed summary. Otherwise the comment and the
		// summary are joined by // inside the same brackets, both after two leading spaces.
		if (StringUtil.isEmpty(comment)) {
			content = "  \u3010" + summary + "\u3011";
		} else {
			content = "  \u3010" + comment + "//" + summary + "\u3011";
		}

		// The defaults, REL_TYPE_DEFAULT and relevancy 0, are what any item other than a
		// SupplyDemand is sent with.
		int reltype = Weibo.REL_TYPE_DEFAULT;
		int relevancy = 0;
		// For a SupplyDemand, a localized prefix naming a supply or a demand goes in front of the
		// content; any type other than SUPPLY is treated as a demand.
		if (model instanceof SupplyDemand) {
			SupplyDemand sd = (SupplyDemand) model;
			if (sd.getType() == SupplyDemand.SupplyDemandType.SUPPLY) {
				content = App.getAppContext().getString(R.string.share_one_supply) + content;
				reltype = Weibo.REL_TYPE_SUPPLY;
			} else {
				content = App.getAppContext().getString(R.string.share_one_demand) + content;
				reltype = Weibo.REL_TYPE_DEMAND;
			}
			relevancy = sd.getId();
		}

		// orgIds is sent as one string under company_ids, so several organisations are reached in
		// one call, and the answer is ignored.
		request(MODULE_ORGANIZATION, "share", "company_ids", orgIds, "reltype", reltype,
				"relevancy", relevancy, "content", content);
	}

	public static void agreeFreshman(int orgId, int senderId) throws BizFailure, ZYException {
		// senderId is the applicant's user id; agreeing and ignoring differ only in the action
		// name.
		request(MODULE_ORGANIZATION, "agreeApply", "company_id", orgId, "user_id", senderId);
	}

	public static void disagreeFreshman(int orgId, int senderId) throws BizFailure, ZYException {
		request(MODULE_ORGANIZATION, "ignoreApply", "company_id", orgId, "user_id", senderId);
	}

	/**
	 * @param level 1 makes the member an administrator, 0 takes it away
	 */
	public static void updateMemberAdminLevel(int orgId, int deptId, int memberId, int level)
			throws BizFailure, ZYException {
		request(MODULE_ORGANIZATION, "updateMemberAdminLevel", "company_id", orgId,
				"dept_id", deptId, "user_id", memberId, "level", level);
	}

	public static void deleteMember(int orgId, int memberId) throws BizFailure, ZYException {
		request(MODULE_ORGANIZATION, "deleteMember", "company_id", orgId, "user_id", memberId);
	}

	/**
	 * A fresh Gson is built on each call; serializeNulls only affects writing, so this is plain
	 * Gson mapping onto Organization.
	 */
	private static Organization toOrganization(JsonElement jsonElement) {
		Gson gson = new GsonBuilder().serializeNulls().create();
		return gson.fromJson(jsonElement, Organization.class);
	}

	private static List<BaseModel> toModelList(JsonElement jsonElement) {
		Gson gson = new GsonBuilder().serializeNulls().create();
		// The TypeToken keeps the generic element type, so Gson builds Organization objects
		// instead of maps.
		Type listType = new TypeToken<List<Organization>>() {}.getType();
		List<Organization> orgList = gson.fromJson(jsonElement, listType);

		List<BaseModel> listData = new ArrayList<BaseModel>();
		// A JSON null answer gives a null list from Gson; copying into a new list turns that into
		// an empty result and widens the element type to BaseModel.
		if (orgList != null)
			listData.addAll(orgList);
		return listData;
	}
}
