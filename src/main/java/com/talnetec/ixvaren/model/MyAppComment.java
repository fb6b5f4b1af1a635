/*
 * Pairs a received comment with the content it was made on, both parsed by Gson.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

/**
 * 我收到的应用(供需等)评论:评论本身及被评论的应用内容
 */
public class MyAppComment extends BaseModel {

	private static final long serialVersionUID = 1L;

	@SerializedName("comment")
	private AppComment appComment;

	/**
	 * 目前被评论的应用只有供需,故以SupplyDemand解析
	 */
	@SerializedName("app")
	private SupplyDemand appEntity;

	public AppComment getAppComment() {
		return appComment;
	}

	/**
	 * Widens the return type to AppBaseModel, while the field type, SupplyDemand, decides what
	 * Gson builds.
	 */
	public AppBaseModel getAppEntity() {
		return appEntity;
	}
}
