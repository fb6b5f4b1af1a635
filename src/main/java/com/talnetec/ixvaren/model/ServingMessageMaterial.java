/*
 * Read-only material item filled by Gson. The classroom and meeting material classes extend it
 * unchanged, so editing a key here changes how all three parse.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

/**
 * 服务消息卡片中的一条素材(图文):标题、封面、摘要,点击按id打开详情
 */
public class ServingMessageMaterial extends BaseModel {

	private static final long serialVersionUID = 1L;

	@SerializedName("id")
	private int id;

	@SerializedName("title")
	private String title;

	@SerializedName("cover_url")
	private String coverUrl;

	@SerializedName("summary")
	private String summary;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public String getSummary() {
		return summary;
	}
}
