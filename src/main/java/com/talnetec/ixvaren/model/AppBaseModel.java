/*
 * Shared base for content that can be shared and commented on. Subclasses supply getSummary, and
 * Gson fills orgName from the "orgname" key.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

/**
 * 应用内容(如供需)的父类:可分享、可评论,附件来自type_data
 */
public abstract class AppBaseModel extends BaseTypeDataModel {

	private static final long serialVersionUID = 1L;

	@SerializedName("orgname")
	protected String orgName;

	/**
	 * 分享等场合显示的摘要
	 */
	public abstract String getSummary();

	public String getOrgName() {
		return orgName;
	}
}
