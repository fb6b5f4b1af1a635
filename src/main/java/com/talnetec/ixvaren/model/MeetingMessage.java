/*
 * Holds one meeting message, from either a user or the service account, deserialized by Gson with
 * optional link cards and audio. getContent prefers the last card's text, or its first material's
 * title, over the plain content. Local send tracking uses cacheId, sendStatus and JobId, and
 * equals compares the server id and cacheId together.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.java.utils.DatetimeUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.util.audio.ZYAudio;

import java.util.ArrayList;

public class MeetingMessage extends BaseTypeDataModel {

	public static final int TYPE_FROM_USER = 0;
	public static final int TYPE_FROM_PROVIDER = 1;

	private static final long serialVersionUID = 1L;

	/**
	 * 会议消息ID
	 */
	@SerializedName("id")
	private int id;

	/**
	 * 服务号ID
	 */
	@SerializedName("serviceid")
	private int servingId;

	/**
	 * 消息内容
	 */
	@SerializedName("content")
	private String content;

	/**
	 * 消息内容，语音格式
	 */
	private ZYAudio audio;

	/**
	 * 创建时间
	 */
	@SerializedName("makedate")
	private long makeDate;

	/*
	 * 消息发送者ID
	 */
	@SerializedName("maker")
	private int maker;

	/**
	 * 消息接受者ID
	 */
	@SerializedName("receiver")
	private int receiver;

	/**
	 * 消息类型，0用户消息；1服务号信息
	 */
	@SerializedName("type")
	private int type;

	/**
	 * 评论消息PK
	 */
	@SerializedName("expend")
	private String expend;

	/** 发送者姓名 */
	@SerializedName("maker_name")
	private String makerName;
	/** 发送者头像 */
	@SerializedName("maker_face")
	private String makerFace;

	/**
	 * 附加信息集合，用于展示link
	 */
	@SerializedName("others")
	private ArrayList<MeetingMessageCard> cards;

	/**
	 * cacheId, sendStatus and JobId are local send-tracking fields; Meeting reports sendStatus as
	 * the group's latest send status.
	 */
	@SerializedName("cacheId")
	private int cacheId;
	private int sendStatus;
	private long JobId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getServingId() {
		return servingId;
	}

	public void setServingId(int servingId) {
		this.servingId = servingId;
	}

	public ZYAudio getAudio() {
		return audio;
	}

	public void setAudio(ZYAudio audio) {
		this.audio = audio;
	}

	/**
	 * With no cards, the plain content is returned. Otherwise only the last card counts: a text
	 * card gives its message content, and any other type gives the title of its first material,
	 * which needs at least one material.
	 */
	public String getContent() {
		if (cards == null || cards.size() == 0)
			return content;
		MeetingMessageCard card = cards.get(cards.size() - 1);
		if (card.getMsgType() == MeetingMessageCard.MSG_TYPE_TEXT)
			return card.getMsgContent();
		else
			return card.getMaterials().get(0).getTitle();
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getMakeDate() {
		return makeDate;
	}

	/**
	 * Passes the time through DatetimeUtil.processTimeToPhpTime; values Gson writes into makeDate
	 * skip this step.
	 */
	public void setMakeDate(long makeDate) {
		this.makeDate = DatetimeUtil.processTimeToPhpTime(makeDate);
	}

	public int getMaker() {
		return maker;
	}

	public void setMaker(int maker) {
		this.maker = maker;
	}

	public int getReceiver() {
		return receiver;
	}

	public void setReceiver(int receiver) {
		this.receiver = receiver;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getExpend() {
		return expend;
	}

	public void setExpend(String expend) {
		this.expend = expend;
	}

	public String getMakerName() {
		return makerName;
	}

	public void setMakerName(String makerName) {
		this.makerName = makerName;
	}

	public String getMakerFace() {
		return makerFace;
	}

	public void setMakerFace(String makerFace) {
		this.makerFace = makerFace;
	}

	public ArrayList<MeetingMessageCard> getCards() {
		return cards;
	}

	public void setCards(ArrayList<MeetingMessageCard> cards) {
		this.cards = cards;
	}

	/**
	 * A default Gson, so null fields are left out and every non-transient field, including audio
	 * and the send-tracking fields, is written.
	 */
	public String toJsonString() {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);
	}

	public int getCacheId() {
		return cacheId;
	}

	public void setCacheId(int cacheId) {
		this.cacheId = cacheId;
	}

	public int getSendStatus() {
		return sendStatus;
	}

	public void setSendStatus(int sendStatus) {
		this.sendStatus = sendStatus;
	}

	public long getJobId() {
		return JobId;
	}

	public void setJobId(long jobId) {
		JobId = jobId;
	}

	/**
	 * Two messages match on equal server id unless both hold id 0 and different negative cacheIds,
	 * or on the same negative cacheId, so an unsent local copy matches its own cache entry before
	 * it gets a real id. Only the argument's cacheId is checked for being negative.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (o instanceof MeetingMessage) {
			MeetingMessage msg = (MeetingMessage) o;

			// For example, ids both 0 with cacheIds -3 and -5 fail both branches and are unequal.
			// Ids both 0 with cacheIds -3 and -3 match in the first branch. Ids 7 and 7 match
			// whatever the cacheIds.
			if (msg.getId() == id && (id != 0 || msg.getCacheId() >= 0 || cacheId >= 0 || msg.getCacheId() == cacheId)) {
				return true;
			} else if (msg.getCacheId() < 0 && msg.getCacheId() == cacheId) {
				return true;
			}
		}
		return false;
	}

}
