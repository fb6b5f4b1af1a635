/*
 * Describes a video attachment: its thumbnail, download path, name and a local path kept while
 * sending. Getters resolve relative paths against the server upload URL, and toJsonString writes
 * only @Expose fields, so the id mapped from attach_id stays out of that JSON.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachVideo extends TypeData {
	private static final long serialVersionUID = 1L;

	/**
	 * 用于服务传输Json字符串的缓存
	 */
	@Expose
	private String jsonString;
	@SerializedName("attach_id")
	private String id;

	/**
	 * 以下字段确定是{@link AttachVideo}
	 */
	@Expose
	private int isVideo = 1;
	@Expose
	@SerializedName("file_name")
	private String name;
	@Expose
	private String type = "video";

	/** 视频的缩略图 */
	@Expose
	@SerializedName("thumb_url")
	private String imageUrl;

	/**
	 * 形式如：
	 * 'picurl'=&gt;''||'1395887632_28218_63d2ea45293730c4596af557d9e37ddf.mp4'
	 * 不需要url
	 */
	@SerializedName("type_data")
	@Expose
	private String snameParam;

	/** 视频下载路径 */
	@Expose
	private String url;

	/** 用于发送Message时，保存本地视频路径以便展示 */
	@Expose
	private String tempLocalPath;

	public AttachVideo() {
		super();
	}

	public AttachVideo(JSONObject json) throws JSONException {
		// attach_id and file_name are optional here, but thumb_url and url are read
		// unconditionally and throw JSONException when missing.
		if (json.has("attach_id")) {
			this.setId(json.getString("attach_id"));
		}

		if (json.has("file_name")) {
			this.setName(json.getString("file_name"));
		}

		this.imageUrl = json.getString("thumb_url");
		this.url = json.getString("url");
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** 返回视频图像路径。如果为本地路径，则其以{@link LoadImageUtil#PREFIX_FILE}前缀开头 */
	public String getImageUrl() {
		// A missing thumbnail yields an empty string rather than null; a PREFIX_FILE path or a
		// full URL is returned unchanged, and anything else is prefixed with
		// AppConfig.SERVER_STORAGE_UPLOAD_URL.
		if (imageUrl == null) {
			return "";
		} else if (imageUrl.startsWith(LoadImageUtil.PREFIX_FILE)) {
			return imageUrl;
		} else if (StringUtil.isUrl(imageUrl)) {
			return imageUrl;
		} else {
			return AppConfig.SERVER_STORAGE_UPLOAD_URL + imageUrl;
		}
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/** 返回视频的下载路径，主要用于下载视频 */
	public String getVideoDownloadUrl() {
		// Resolves url the same way as getVideoPlayUrl, so both return the same address.
		if (StringUtil.isUrl(url)) {
			return url;
		} else {
			return AppConfig.SERVER_STORAGE_UPLOAD_URL + url;
		}
	}

	/** 返回视频的播放路径 */
	public String getVideoPlayUrl() {
		if (StringUtil.isUrl(url)) {
			return url;
		} else {
			return AppConfig.SERVER_STORAGE_UPLOAD_URL + url;
		}
	}

	public String getTempLocalPath() {
		return tempLocalPath;
	}

	public void setTempLocalPath(String tempLocalPath) {
		this.tempLocalPath = tempLocalPath;
	}

	/**
	 * The exposed jsonString field is included as well, so a cached string set earlier is nested
	 * in the output.
	 */
	public String toJsonString() {
		// 只转化带有@Expose的字段
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
				.create().toJson(this);
	}

	/**
	 * Restores type to "video", the value it starts with.
	 */
	public void fuck() {
		type = "video";
	}

	public String getJsonString() {
		return jsonString;
	}

	public AttachVideo setJsonString(String jsonString) {
		this.jsonString = jsonString;
		return this;
	}

}
