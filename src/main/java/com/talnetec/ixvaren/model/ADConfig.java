/*
 * Holds one launch advertisement that Gson parses from JSON: an id, the image to show and the
 * address to open on tap. All three are read-only strings that stay null when their keys are
 * absent.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

/**
 * 启动广告配置:广告图片及点击后打开的地址
 */
public class ADConfig extends BaseModel {

	private static final long serialVersionUID = 1L;

	@SerializedName("id")
	private String id;
	@SerializedName("img_url")
	private String imgUrl;
	@SerializedName("target_url")
	private String targetUrl;

	public String getId() {
		return id;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getTargetUrl() {
		return targetUrl;
	}
}
