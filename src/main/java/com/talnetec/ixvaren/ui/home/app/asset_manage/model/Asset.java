/*
 * Holds one asset record read by Gson from the server's fields, several of them renamed through
 * SerializedName. Its attachment lists are filled separately: the caller passes the raw type_data
 * JSON to handleTypeData, which sorts each element into the picture or video list. Equality and
 * hashing use only id, so the same asset found twice is treated as one.
 */
package com.talnetec.ixvaren.ui.home.app.asset_manage.model;

import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.AttachVideo;
import com.talnetec.ixvaren.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * An asset of the asset management app. Its attachments come as the separate type_data JSON array
 * (pictures and videos), which {@link #handleTypeData(String)} reads; two assets are equal when their
 * ids are.
 */
public class Asset extends BaseModel {
	private static final long serialVersionUID = 1L;

	private String id;
	private String sn;
	private String model;
	private String dept;
	private String integrator;
	private String remark;
	/**
	 * The JSON key alias_remark maps here.
	 */
	@SerializedName("alias_remark")
	private String aliasRemark;
	private String area;
	private String building;
	private String location;
	/** epoch seconds */
	@SerializedName("service_stime")
	private long serviceBeginTime;
	/** epoch seconds */
	@SerializedName("service_etime")
	private long serviceEndTime;

	/**
	 * Starts empty, so the getters never return null even when handleTypeData was never called.
	 */
	private ArrayList<AttachPic> attachPicList = new ArrayList<>();
	private List<AttachVideo> attachVideos = new ArrayList<>();

	/**
	 * Fills the picture and video lists from the type_data JSON array; a video entry has type
	 * "video", every other entry is a picture. An empty string leaves both lists empty.
	 */
	public void handleTypeData(String typeDataJson) {
		// New lists are made instead of clearing the old ones, so lists handed out earlier keep
		// their old contents.
		attachPicList = new ArrayList<>();
		attachVideos = new ArrayList<>();
		if (StringUtil.isEmpty(typeDataJson)) {
			return;
		}
		Gson gson = new Gson();
		// Gson's parser throws if the text is not valid JSON, and getAsJsonArray throws if the top
		// level is not an array.
		JsonArray array = new JsonParser().parse(typeDataJson).getAsJsonArray();
		for (JsonElement element : array) {
			// Each element must be a JSON object, or getAsJsonObject throws.
			JsonObject obj = element.getAsJsonObject();
			// An entry with no type field counts as a picture. Example:
			// [{"type":"video"},{"type":"image"}] gives one video and one picture.
			if (obj.has("type") && "video".equals(obj.get("type").getAsString())) {
				attachVideos.add(gson.fromJson(obj, AttachVideo.class));
			} else {
				attachPicList.add(gson.fromJson(obj, AttachPic.class));
			}
		}
	}

	public String getId() {
		return id;
	}

	public String getSn() {
		return sn;
	}

	public String getModel() {
		return model;
	}

	public String getDept() {
		return dept;
	}

	public String getIntegrator() {
		return integrator;
	}

	public String getRemark() {
		return remark;
	}

	public String getAliasRemark() {
		return aliasRemark;
	}

	public String getArea() {
		return area;
	}

	public String getBuilding() {
		return building;
	}

	public String getLocation() {
		return location;
	}

	public long getServiceBeginTime() {
		return serviceBeginTime;
	}

	public long getServiceEndTime() {
		return serviceEndTime;
	}

	public ArrayList<AttachPic> getAttachPicList() {
		// Returns the live list, not a copy.
		return attachPicList;
	}

	public List<AttachVideo> getAttachVideos() {
		return attachVideos;
	}

	@Override
	public boolean equals(Object o) {
		// Both ids must be non-null and equal; an asset whose id is null equals no asset, itself
		// included.
		return o instanceof Asset && id != null && id.equals(((Asset) o).id);
	}

	@Override
	public int hashCode() {
		// Consistent with equals: a null id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}
}
