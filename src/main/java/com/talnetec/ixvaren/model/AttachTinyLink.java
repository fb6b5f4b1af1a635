/*
 * Link-card attachment that Gson parses from type_data. It fills the four exposed fields from
 * their JSON keys, and the class only hands them out through getters.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 链接卡片附件(type_data中type为tiny_link):标题、摘要、缩略图及链接地址
 */
public class AttachTinyLink extends TypeData {

	private static final long serialVersionUID = 1L;

	@Expose
	@SerializedName("title")
	private String title;

	@Expose
	@SerializedName("content")
	private String content;

	@Expose
	@SerializedName("thumb_url")
	private String thumbUrl;

	@Expose
	@SerializedName("url")
	private String url;

	private String type = "tiny_link";

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public String getUrl() {
		return url;
	}
}
