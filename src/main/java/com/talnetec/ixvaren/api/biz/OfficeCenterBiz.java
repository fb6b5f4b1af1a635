/*
 * Client calls for the WorkFlowApi module. They page through applications and approvals, fetch one
 * application by id, and request the apply template list. Lists page by page number and count and
 * are parsed with a plain Gson.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.home.app.model.Apply;
import com.talnetec.ixvaren.ui.home.app.model.Approval;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class OfficeCenterBiz extends BaseBiz {
	private static final String MODULE_NAME = "WorkFlowApi";

	/**
	 * state, page and count are sent unchanged; Gson builds Apply objects, and the list is
	 * returned as List<BaseModel> through the TypeToken's Type.
	 */
	public static List<BaseModel> getApplyList(int state, int currentPage, int count) throws BizFailure, ZYException {
		JsonElement response = request(
				MODULE_NAME, 
				"getApplyList",
				"state", state,
				"page", currentPage,
				"count", count);
		
		Gson gson = new GsonBuilder()
			.create();
		
		return gson.fromJson(response, new TypeToken<List<Apply>>(){}.getType());
	}
	
	/**
	 * Same shape as getApplyList, but calls getApproveList and parses Approval objects.
	 */
	public static List<BaseModel> getApprovalList(int state, int currentPage, int count) throws BizFailure, ZYException {
		JsonElement response = request(
				MODULE_NAME, 
				"getApproveList",
				"state", state,
				"page", currentPage,
				"count", count);
		
		Gson gson = new GsonBuilder()
			.create();
		
		return gson.fromJson(response, new TypeToken<List<Approval>>(){}.getType());
	}
	
	public static List<BaseModel> getTemplateList() throws BizFailure, ZYException {
		String response = request(
				MODULE_NAME, 
				"getApplyTemplateList")
					.toString();

		JSONArray json = null;

		List<BaseModel> templateList = new ArrayList<BaseModel>();

		try {
			// Parsing still checks the response: any JSON array gives the empty list, and anything
			// else throws ZYException with the JSONException as its cause.
			json = new JSONArray(response);

			// 模板条目不解析，返回空列表
			for (int i = 0; i < json.length(); i++) {
			}

			return templateList;
		} catch (JSONException e) {
			throw new ZYException(e);
		}
	}
	
	/**
	 * Reads a single application by its long id into an Apply.
	 */
	public static Apply getApplyById(long applyId) throws BizFailure,
			ZYException {
		JsonElement response = request(
				MODULE_NAME, 
				"getApplyById",
				"apply_id", applyId);
		
		Gson gson = new GsonBuilder()
			.create();
		
		return gson.fromJson(response, Apply.class);
	}
}
