/*
 * Holds one service chat message, read from and written to JSON through Gson, with its keys mapped
 * by @SerializedName. A message carries either plain content or a list of ServingMessageCard
 * entries, and getContent prefers the newest card's text over content. Locally created messages
 * are told apart from server-confirmed ones by cacheId, which equals falls back on when ids cannot
 * decide. setMakeDate passes its value through DatetimeUtil.processTimeToPhpTime, so getMakeDate
 * returns the processed value, not the argument.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.java.utils.DatetimeUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.util.audio.ZYAudio;

import java.util.ArrayList;

/**
 * 服务消息
 */
public class ServingMessage extends BaseTypeDataModel {
	private static final long serialVersionUID = 1L;
	public static final int TYPE_FROM_USER = 0;// 界面卡片的显示方向：0,1向左，向右

	public static final int TYPE_FROM_PROVIDER = 1;

	@SerializedName("id")
	private int id;

	private long jobId;

	@SerializedName("serviceid")
	private int servingId;

	/** 服务消息卡片列表 */
	@SerializedName("others")
	private ArrayList<ServingMessageCard> cards;

	@SerializedName("content")
	private String content;

	@SerializedName("makedate")
	private long makeDate;

	@SerializedName("maker")
	private int maker;

	@SerializedName("maker_name")
	private String makerName;

	@SerializedName("maker_face")
	private String makerFace;

	@SerializedName("receiver")
	private int receiver;

	@SerializedName("type")
	private int type;

	@SerializedName("expend")
	private String expend;

	private ZYAudio audio; // 如果是语音聊天，用来缓存的语音对象

	/**
	 * 本地缓存id，尚未被服务器确认的消息cacheId为负数
	 */
	@SerializedName("cacheId")
	private int cacheId;

	private int sendStatus;

	private boolean isCross; // 是否在服务记录的聊天界面中

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getJobId() {
		return jobId;
	}

	public void setJobId(long jobId) {
		this.jobId = jobId;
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
	 * Uses the last card when the list has one: a text card yields its msgContent, and any other
	 * type yields the title of its first material, so such a card needs at least one material.
	 * With no cards, the plain content field is returned.
	 */
	public String getContent() {
		if (cards == null || cards.size() == 0) {
			return content;
		} else {
			ServingMessageCard card = cards.get(cards.size() - 1);
			if (card.getMsgType() == ServingMessageCard.MSG_TYPE_TEXT) {
				return card.getMsgContent();
			} else {
				return card.getMaterials().get(0).getTitle();
			}
		}
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getMakeDate() {
		return makeDate;
	}

	public void setMakeDate(long makeDate) {
		// The stored value is whatever processTimeToPhpTime returns, so getMakeDate may differ
		// from the value passed in.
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

	public ArrayList<ServingMessageCard> getCards() {
		return cards;
	}

	public void setCards(ArrayList<ServingMessageCard> cards) {
		this.cards = cards;
	}

	public String toJsonString() {
		Gson gson = new GsonBuilder().create();
		// Default Gson leaves out null fields and static constants, and writes the unannotated
		// fields jobId, audio, sendStatus and isCross under their own field names.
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

	public boolean isCross() {
		return isCross;
	}

	public void setCross(boolean isCross) {
		this.isCross = isCross;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof ServingMessage))
			return false;

		ServingMessage serMsg = (ServingMessage) obj;
		// Messages that both still hold the default id of 0 compare equal here unless both carry
		// negative cacheIds. hashCode is not overridden to match this rule.
		if (serMsg.id == id && (id != 0 || serMsg.cacheId >= 0 || cacheId >= 0)) {
			return true;
		} else if (serMsg.cacheId < 0 && serMsg.cacheId == cacheId) {
			return true;
		}
		return false;
	}

}
