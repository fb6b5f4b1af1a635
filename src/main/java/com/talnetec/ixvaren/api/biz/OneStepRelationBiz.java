/*
 * Wraps one server module: each method passes an action name and key-value parameters to the
 * inherited request and turns the returned JSON into models. Relation and member lists are mapped
 * with Gson, while messages go through org.json into OneStepRelationMessage, and JSON that cannot
 * be parsed becomes ZYException.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.OneStepRelation;
import com.talnetec.ixvaren.model.OneStepRelationMessage;
import com.talnetec.ixvaren.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-step relations (contact a department or office with one tap) and their messages. No code in
 * the project names this module or its methods, so "OneStepRelationApi" and the method names
 * follow the style of the sibling Biz classes; the app's server stand-in answers to these names.
 */
public class OneStepRelationBiz extends BaseBiz {
	public static final String MODULE_ONE_STEP_RELATION = "OneStepRelationApi";

	public static List<OneStepRelation> getRelationList() throws BizFailure, ZYException {
		JsonElement jsonElement = request(MODULE_ONE_STEP_RELATION, "readRelationList");
		// The anonymous TypeToken subclass keeps the generic List type, which Gson needs in order
		// to build OneStepRelation elements rather than plain maps.
		List<OneStepRelation> relations = new GsonBuilder().serializeNulls().create()
				.fromJson(jsonElement, new TypeToken<List<OneStepRelation>>() {
				}.getType());
		// Gson returns null for a JSON null, so callers always get a list, possibly empty.
		return relations == null ? new ArrayList<OneStepRelation>() : relations;
	}

	/**
	 * Messages of a relation older than beforeMessageId (0 = the newest page).
	 */
	public static List<BaseModel> getRelationMessageList(String relationId, long beforeMessageId)
			throws BizFailure, ZYException {
		// beforeMessageId goes out as max_id, and the page size is the shared DEFAULT_PAGE_COUNT.
		JsonElement jsonElement = request(MODULE_ONE_STEP_RELATION, "readMessageList",
				"one_step_relation_id", relationId, "max_id", beforeMessageId,
				"count", DEFAULT_PAGE_COUNT);
		List<BaseModel> messages = new ArrayList<BaseModel>();
		try {
			// The response is reparsed from its text because OneStepRelationMessage is built from
			// org.json objects, not Gson trees; a response that is not an array ends in
			// ZYException.
			JSONArray array = new JSONArray(jsonElement.toString());
			for (int i = 0; i < array.length(); i++) {
				try {
					// Each message is parsed on its own, so one bad entry is dropped and the rest
					// of the page is kept.
					messages.add(new OneStepRelationMessage(array.getJSONObject(i), true));
				} catch (JSONException e) {
					// 跳过无法解析的消息
				}
			}
		} catch (JSONException e) {
			throw new ZYException(e);
		}
		return messages;
	}

	public static List<User> getOneStepRelationMembers(String relationId, String relationName,
			int count, int page) throws BizFailure, ZYException {
		// Paging here is by page number and count, unlike the max_id paging of messages.
		JsonElement jsonElement = request(MODULE_ONE_STEP_RELATION, "readMembers",
				"one_step_relation_id", relationId, "one_step_relation_name", relationName,
				"count", count, "page", page);
		List<User> users = new GsonBuilder().serializeNulls().create()
				.fromJson(jsonElement, new TypeToken<List<User>>() {
				}.getType());
		return users == null ? new ArrayList<User>() : users;
	}

	public static OneStepRelationMessage publishMessage(String relationId, String relationName,
			String content, String audio, String pics, String cloudFiles)
			throws BizFailure, ZYException {
		JsonElement jsonElement = request(MODULE_ONE_STEP_RELATION, "publishMessage",
				"one_step_relation_id", relationId, "one_step_relation_name", relationName,
				"content", content, "audio", audio, "pics", pics, "cloud_files", cloudFiles);
		try {
			// The response object is parsed like one entry of the message list.
			return new OneStepRelationMessage(new JSONObject(jsonElement.toString()), true);
		} catch (JSONException e) {
			throw new ZYException(e);
		}
	}
}
