/*
 * Checks a mobile number against the operator's number segments: checkSegmentNumber sends it to
 * the module's action and maps the JSON answer onto CheckResult with Gson.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * Value-added services of the mobile operator. No code in the project names this module or its
 * methods, so "VASApi" and "checkSegmentNumber" follow the style of the sibling Biz classes; the
 * app's server stand-in answers to these names.
 */
public class VASBiz extends BaseBiz {
	public static final String MODULE_VAS = "VASApi";

	/**
	 * Result of checking a mobile number's segment: 1 or 2 means the number can be bound without
	 * a prompt, otherwise hint says why the user may want another number.
	 */
	public static class CheckResult {
		/**
		 * Gson fills these fields by reflection from the keys result and hint; absent keys leave
		 * result 0 and hint null.
		 */
		@SerializedName("result")
		private int result;
		@SerializedName("hint")
		private String hint;

		public int getResult() {
			return result;
		}

		public String getHint() {
			return hint;
		}
	}

	public static CheckResult checkSegmentNumber(String mobile) throws BizFailure, ZYException {
		JsonElement jsonElement = request(MODULE_VAS, "checkSegmentNumber", "mobile", mobile);
		// A JSON null answer makes Gson return null rather than a CheckResult.
		return new GsonBuilder().create().fromJson(jsonElement, CheckResult.class);
	}
}
