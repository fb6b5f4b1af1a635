/*
 * Gives Weibo a separate type for live-room messages; both constructors only delegate, so all
 * parsing and fields are Weibo's.
 */
package com.talnetec.ixvaren.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播消息
 */
public class LiveInteractionMessage extends Weibo {

	private static final long serialVersionUID = 1L;

	public LiveInteractionMessage(JSONObject json) throws JSONException {
		super(json);
	}

	public LiveInteractionMessage() {
		super();
	}

}
