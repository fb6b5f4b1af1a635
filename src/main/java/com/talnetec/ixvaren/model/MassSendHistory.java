/*
 * Holds one record of a message sent to several groups. Only the fields marked Expose go into
 * toJson. typeDataJson is a raw JSON array string; setupTypeData must be called on it to fill
 * audio and attachPicList, which are otherwise null. genSendToString joins the recipient group
 * names for display.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.java.utils.DatetimeUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.util.audio.ZYAudio;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MassSendHistory extends BaseModel {

	private static final long serialVersionUID = 1L;
	@Expose
	private int id;
	@Expose
	private long ctime;
	@Expose
	private String content;
	@Expose
	@SerializedName("group")
	private List<Struct> structList;

	private String typeDataJson;

	private ZYAudio audio;
	private List<AttachPic> attachPicList;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getCtime() {
		return ctime;
	}

	public void setCtime(long ctime) {
		this.ctime = DatetimeUtil.processTimeToPhpTime(ctime);
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<Struct> getStructList() {
		return structList;
	}

	public void setStructList(List<Struct> structList) {
		this.structList = structList;
	}

	public String getTypeDataJson() {
		return typeDataJson;
	}

	public void setTypeDataJson(String typeDataJson) {
		this.typeDataJson = typeDataJson;
	}

	public ZYAudio getAudio() {
		return audio;
	}

	public void setAudio(ZYAudio audio) {
		this.audio = audio;
	}

	public List<AttachPic> getAttachPicList() {
		return attachPicList;
	}

	public void setAttachPicList(List<AttachPic> attachPicList) {
		this.attachPicList = attachPicList;
	}

	public String toJson() {
		// excludeFieldsWithoutExposeAnnotation limits the output to id, ctime, content and group;
		// typeDataJson, audio and attachPicList are left out.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		return gson.toJson(this);
	}

	/**
	 * 处理JSON数组字段
	 */
	public void setupTypeData() {
		if (typeDataJson == null || typeDataJson.equals(""))
			return;
		try {
			JSONArray typeDataArray = new JSONArray(typeDataJson);
			String type = null;
			// Each element names its kind under name, or under type when name is absent.
			for (int i = 0; i < typeDataArray.length(); i++) {
				JSONObject object = typeDataArray.getJSONObject(i);
				if (object.has("name")) {
					type = object.getString("name");
				} else if (object.has("type")) {
					type = object.getString("type");
				}

				// A voice element replaces audio, so when there are several the last one wins.
				// Image elements are appended to attachPicList, which is created on first use, and
				// each is built from the whole element.
				if (type.equals("voice")) {
					audio = new ZYAudio(object.getJSONObject("value"));
				} else if (type.equals("image")) {
					if (attachPicList == null)
						attachPicList = new ArrayList<AttachPic>();

					attachPicList.add(new AttachPic(object));
				}
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Appends each group name followed by a full-width comma, then drops the last character; for
	 * example, names A and B give A，B.
	 */
	public String genSendToString() {
		String sendToStr = "";
		for (Struct struct : structList) {
			sendToStr += struct.getName() + "，";
		}
		return sendToStr.substring(0, sendToStr.length() - 1);
	}
}
