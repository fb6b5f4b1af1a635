/*
 * Notice card read by hand from a JSONObject rather than by Gson.
 */
package com.talnetec.ixvaren.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * 通知卡片形式的微博(type_data中type为notice的value)
 */
public class CardWeibo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String content;
	private long time;

	/**
	 * getString throws JSONException when title or content is missing, so a card is never built
	 * without them. A missing ctime just leaves time at 0.
	 */
	public CardWeibo(JSONObject obj) throws JSONException {
		title = obj.getString("title");
		content = obj.getString("content");
		time = obj.optLong("ctime");
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public long getTime() {
		return time;
	}
}
