/*
 * Immutable bundle of application facts, set once through the constructor and turned into JSON by
 * Gson for a web page. It has no getters, so the serializer is its only reader and emits the five
 * keys below.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

/**
 * 提供给网页(JS)的应用信息,以Gson序列化后返回
 */
public class AppInfo extends BaseModel {

	private static final long serialVersionUID = 1L;

	@SerializedName("name")
	private String name;
	@SerializedName("version")
	private String version;
	@SerializedName("copyright")
	private String copyright;
	@SerializedName("company")
	private String company;
	@SerializedName("website")
	private String website;

	public AppInfo(String name, String version, String copyright, String company, String website) {
		this.name = name;
		this.version = version;
		this.copyright = copyright;
		this.company = company;
		this.website = website;
	}
}
