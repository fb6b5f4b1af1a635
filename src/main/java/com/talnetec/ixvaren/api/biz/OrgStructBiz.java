/*
 * Wraps the org-structure endpoints of the module named by MODULE_ORG_STRUCT. Each method sends
 * its arguments as name/value pairs through the inherited request call, then turns the JSON answer
 * into a Node tree or a plain string.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.talnetec.ixvaren.model.Node;

/**
 * Organisation structure (schools, departments, classes, courses and their members). No code in
 * the project names this module or its methods, so "OrgStructApi" and the method names follow the
 * style of the sibling Biz classes; the app's server stand-in answers to these names.
 */
public class OrgStructBiz extends BaseBiz {
	public static final String MODULE_ORG_STRUCT = "OrgStructApi";

	/**
	 * One level of the structure: the sub-structs of jid (null jid = the top level) of the given
	 * type, and with withUsers also the members below it.
	 */
	public static Node find(String jid, String type, boolean withUsers)
			throws BizFailure, ZYException {
		// A null jid is sent as an empty string so that the top level is asked for, and withUsers
		// goes out as 1 or 0.
		JsonElement jsonElement = request(MODULE_ORG_STRUCT, "find", "jid", jid == null ? "" : jid,
				"type", type, "with_users", withUsers ? 1 : 0);
		Gson gson = new GsonBuilder().serializeNulls().create();
		return gson.fromJson(jsonElement, Node.class);
	}

	/**
	 * @return the id of the student that holds the campus card
	 */
	public static String getCardInfo(String cardId) throws BizFailure, ZYException {
		// The answer is read as a single JSON value; Gson's getAsString throws when the answer is
		// an object.
		return request(MODULE_ORG_STRUCT, "getCardInfo", "card_id", cardId).getAsString();
	}
}
