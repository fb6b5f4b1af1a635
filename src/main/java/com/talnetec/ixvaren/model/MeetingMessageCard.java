/*
 * Meeting message card that Gson fills field by field and that callers can also change through
 * setters. Gson writes the fields directly and skips the setters, so the conversion in setMakeDate
 * applies only to values set by hand. MSG_TYPE_* values belong in msgType and MATERIAL_TYPE_*
 * values in materialType. Both groups start at 1, so a 1 means text in msgType but a single
 * material in materialType.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.java.utils.DatetimeUtil;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * 会议消息卡片
 */
public class MeetingMessageCard extends BaseModel {

	/**
	 * Cards are told apart by msgType, which selects between msgContent and materials as the
	 * content source.
	 */
	private static final long serialVersionUID = 1L;

	// /////////////////////////////////消息类型/////////////////////////////////////////////////////
	/** 文本类型，内容取msgContent */
	public static final int MSG_TYPE_TEXT = 1;

	/** 混排类型，内容取素材 */
	public static final int MSG_TYPE_MIX = 5;

	// /////////////////////////////////会议素材类型/////////////////////////////////////////////////////

	/** 单条素材 */
	public static final int MATERIAL_TYPE_SINGLE = 1;

	/** 多条素材 */
	public static final int MATERIAL_TYPE_MUTIPLE = 2;

	/** 单文本类型 */
	public static final int MATERIAL_TYPE_SINGLE_TEXT_ONLY = 3;

	@SerializedName("id")
	private int id;

	@SerializedName("msg_type")
	private int msgType;

	@SerializedName("msg_content")
	private String msgContent;

	/**
	 * Takes one of the MATERIAL_TYPE_* values: single, multiple, or single text-only.
	 */
	@SerializedName("material_type")
	private int materialType;

	@SerializedName("makedate")
	private long makeDate;

	/**
	 * The JSON key is capitalised, unlike the other keys of this card.
	 */
	@SerializedName("MaterialList")
	private ArrayList<MeetingMessageMaterial> materials;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public int getMaterialType() {
		return materialType;
	}

	public void setMaterialType(int materialType) {
		this.materialType = materialType;
	}

	/**
	 * Returns whatever is stored. That is the converted value when it came through setMakeDate,
	 * and the raw JSON number when Gson set it.
	 */
	public long getMakeDate() {
		return makeDate;
	}

	public void setMakeDate(long makeDate) {
		// Like the other timestamps, this is passed through DatetimeUtil.processTimeToPhpTime
		// before it is stored.
		this.makeDate = DatetimeUtil.processTimeToPhpTime(makeDate);
	}

	/**
	 * Null when the JSON has no "MaterialList" key, since the field has no initializer.
	 */
	public ArrayList<MeetingMessageMaterial> getMaterials() {
		return materials;
	}

	public void setMaterials(ArrayList<MeetingMessageMaterial> materials) {
		this.materials = materials;
	}
}
