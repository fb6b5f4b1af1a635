/*
 * Describes an image attachment with full, middle-thumbnail and small-thumbnail paths. Getters
 * turn stored relative paths into server URLs while returning full URLs and
 * LoadImageUtil.PREFIX_FILE paths unchanged, and the JSON constructor derives the file name from
 * the picture path. Equality rests on the raw picUrl field alone.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachPic extends TypeData {
	private static final long serialVersionUID = 1L;

	@Expose
	@SerializedName("thumburl")
	protected String thumbUrl;

	@Expose
	@SerializedName("thumbmiddleurl")
	private String thumbMiddleUrl; // 中等缩略图

	@Expose
	@SerializedName("picurl")
	private String picUrl;

	@SerializedName("attach_id")
	private String attachId;

	@Expose
	@SerializedName("type_data")
	protected String typeData;

	@Expose
	@SerializedName("url")
	protected String url;

	@Expose
	@SerializedName("file_name")
	protected String fileName;

	@Expose
	@SerializedName("type")
	private String type = "image";

	protected String desc = "";
	/**
	 * 用于服务传输Json字符串的缓存
	 */
	protected String jsonString;

	public AttachPic() {

	}

	/**
	 * 
	 * @param mThumbMiddleUrl
	 *            中等缩略图
	 * 
	 */
	public AttachPic(String thumbUrl, String mThumbMiddleUrl, String mPicUrl) {
		super();
		this.thumbUrl = thumbUrl;
		this.thumbMiddleUrl = mThumbMiddleUrl;
		this.picUrl = mPicUrl;
	}

	public AttachPic(String picUrl) {
		super();
		this.picUrl = picUrl;
	}

	public AttachPic(JSONObject json) throws JSONException {
		super();
		// picurl and thumbmiddleurl are required and a missing one throws JSONException; attach_id
		// is optional.
		this.picUrl = json.getString("picurl");
		this.thumbMiddleUrl = json.getString("thumbmiddleurl");

		if (json.has("attach_id")) {
			this.setAttachId(json.getString("attach_id"));
		}

		// Must run after picUrl is set, since it splits that field.
		genPicName();
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * Takes the text after the last slash, e.g. "upload/2/abc.jpg" gives "abc.jpg", and stores it
	 * as both typeData and fileName; a path with no slash is used whole.
	 */
	private void genPicName() {
		String[] urlParts = picUrl.split("/");
		typeData = urlParts[urlParts.length - 1];
		fileName = typeData;
	}

	/**
	 * Ignores the thumbUrl field and returns the middle thumbnail, which in turn falls back to the
	 * full picture when unset.
	 */
	public String getThumbUrl() {
		return getThumbMiddleUrl();
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getThumbMiddleUrl() {
		if (thumbMiddleUrl == null) {
			return getPicUrl();
		}
		// Paths with the LoadImageUtil.PREFIX_FILE prefix are returned unchanged, like full URLs;
		// any other value gets AppConfig.SERVER_STORAGE_UPLOAD_URL in front.
		if (StringUtil.isUrl(thumbMiddleUrl)
				|| thumbMiddleUrl.startsWith(LoadImageUtil.PREFIX_FILE)) {
			return thumbMiddleUrl;
		} else {
			return AppConfig.SERVER_STORAGE_UPLOAD_URL + thumbMiddleUrl;
		}
	}

	public void setThumbMiddleUrl(String thumbMiddleUrl) {
		this.thumbMiddleUrl = thumbMiddleUrl;
	}

	public String getPicUrl() {
		if (StringUtil.isUrl(picUrl)
				|| picUrl.startsWith(LoadImageUtil.PREFIX_FILE)) {
			return picUrl;
		} else {
			return AppConfig.SERVER_STORAGE_UPLOAD_URL + picUrl;
		}
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getAttachId() {
		return attachId;
	}

	public void setAttachId(String attachId) {
		this.attachId = attachId;
	}

	/**
	 * Puts type back to "image", the value Gson can replace when it reads a "type" key.
	 */
	public void fuck() {
		type = "image";
	}

	public String getUrl() {
		if (StringUtil.isUrl(url)) {
			return url;
		} else {
			return AppConfig.SERVER_STORAGE_UPLOAD_URL + url;
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Two pictures are equal when their raw picUrl fields match, whatever their ids, thumbnails or
	 * descriptions.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (o instanceof AttachPic) {
			return picUrl.equals(((AttachPic) o).picUrl);
		}

		return false;
	}

	public String getJsonString() {
		return jsonString;
	}

	public AttachPic setJsonString(String jsonString) {
		this.jsonString = jsonString;
		return this;
	}

	public String toJsonString() {
		return new Gson().toJson(this);
	}

}
