/*
 * One notice-center message parsed by hand from JSON. It keeps the input text so the message can
 * be stored and rebuilt later through the same constructor.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公告中心的一条消息(推送或NoticeCenter接口返回);原始JSON保存在本地并可重新解析。
 * 按id升序排列。
 */
public class NoticeCenterMessage extends BaseModel {

	private static final long serialVersionUID = 1L;

	private long id;
	private String title;
	private String message;
	private String from;
	private String logo;
	private long ctime;
	private NoticeMessageLeftCard leftCard;
	private String jsonString;

	public NoticeCenterMessage(JSONObject json) throws JSONException {
		// Only id is required. When a key is missing, optString yields "" and optLong yields 0.
		this.id = json.getLong("id");
		this.title = json.optString("title");
		this.message = json.optString("message");
		this.from = json.optString("from");
		this.logo = json.optString("logo");
		this.ctime = json.optLong("ctime");
		JSONObject card = json.optJSONObject("left_card");
		if (card != null) {
			// The left card is parsed by Gson, unlike the rest of the message.
			this.leftCard = new Gson().fromJson(card.toString(), NoticeMessageLeftCard.class);
		}
		this.jsonString = json.toString();
	}

	@Override
	protected int getCompareVal(BaseModel other) {
		if (other instanceof NoticeCenterMessage) {
			long otherId = ((NoticeCenterMessage) other).id;
			// Compares rather than subtracts, because casting a long difference to int can
			// overflow. For example, ids 5 and 9 give -1.
			return id < otherId ? -1 : (id == otherId ? 0 : 1);
		}
		return 0;
	}

	public long getId() {
		return id;
	}

	public String getJsonString() {
		return jsonString;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getFrom() {
		return from;
	}

	public String getLogo() {
		return logo;
	}

	public long getCtime() {
		return ctime;
	}

	public NoticeMessageLeftCard getLeftCard() {
		return leftCard;
	}
}
