/*
 * Read-only headline filled by Gson.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * 首页头条(UserApi/get_news),以JSON形式缓存在HeadlineDao中
 */
public class Headline extends BaseModel {

	private static final long serialVersionUID = 1L;

	@SerializedName("id")
	private int id;
	@SerializedName("title")
	private String title;
	@SerializedName("image_url")
	private String imageUrl;
	@SerializedName("url")
	private String url;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getUrl() {
		return url;
	}

	public String toJsonString() {
		return new Gson().toJson(this);
	}
}
