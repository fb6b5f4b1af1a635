/*
 * Topic list row, built either as a plain category heading or from a JSON topic.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * 话题;isCategory为true时是列表中的分类标题行(如"热门话题")
 */
public class Topic extends BaseModel {

	private static final long serialVersionUID = 1L;

	@SerializedName("name")
	private String name;
	@SerializedName("weibo_content")
	private String weiboContent;
	@SerializedName("maker_name")
	private String makerName;
	/**
	 * Transient, so only the two-argument constructor can set it; Gson and Java serialization
	 * leave it false.
	 */
	private transient boolean isCategory;

	/**
	 * Category rows carry only a name, and weiboContent and makerName stay null.
	 */
	public Topic(String name, boolean isCategory) {
		this.name = name;
		this.isCategory = isCategory;
	}

	/**
	 * optString returns "" for missing keys, so these rows never hold null strings, and isCategory
	 * stays false.
	 */
	public Topic(JSONObject jsonObject) {
		this.name = jsonObject.optString("name");
		this.weiboContent = jsonObject.optString("weibo_content");
		this.makerName = jsonObject.optString("maker_name");
	}

	public String getName() {
		return name;
	}

	public String getWeiboContent() {
		return weiboContent;
	}

	public String getMakerName() {
		return makerName;
	}

	public boolean isCategory() {
		return isCategory;
	}
}
