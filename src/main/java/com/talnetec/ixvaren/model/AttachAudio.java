/*
 * Describes an audio attachment, built by Gson or from a JSONObject, and resolves its stored path
 * to a full URL when read.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachAudio extends TypeData {
	private static final long serialVersionUID = 1L;

	/**
	 * Gson reads this from "type_data", but the JSONObject constructor fills it from "url", so the
	 * two ways of building take the path from different keys.
	 */
	@Expose
	@SerializedName("type_data")
	private String url;

	@Expose
	@SerializedName("file_name")
	private String name;

	@SerializedName("attach_id")
	private String id;

	private String type = "audio";

	public AttachAudio() {
		super();
	}

	public AttachAudio(JSONObject json) throws JSONException {
		super();
		id = json.getString("attach_id");
		name = json.getString("file_name");
		url = json.getString("url");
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

	public String getUrl() {
		// A value StringUtil accepts as a URL is returned as is; anything else, e.g. "a/b.mp3",
		// becomes AppConfig.SERVER_STORAGE_UPLOAD_URL followed by "a/b.mp3".
		if (StringUtil.isUrl(url)) {
			return url;
		} else {
			return AppConfig.SERVER_STORAGE_UPLOAD_URL + url;
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
