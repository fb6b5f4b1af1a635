/*
 * Single shared notice-center entry in the message list. Its title, logo and unread count survive
 * restarts as a JSON string in AppLocalCache. The constructor reads that string once, and
 * setNewMessageCount and resetNewMessageCache write it back through getInfoString. setTitle and
 * setLogo only change memory, so their values reach the cache on the next count change.
 * latestMessage is never stored, so after a restart it is null until set again.
 */
package com.talnetec.ixvaren.model;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息列表中的公告中心(单例)。标题、图标及未读数以JSON保存在AppLocalCache的公告中心信息中。
 */
public class NoticeCenter extends MessageGroup {

	private static final long serialVersionUID = 1L;

	private static NoticeCenter instance;

	private String title;
	private String logo;
	private NoticeCenterMessage latestMessage;

	private NoticeCenter() {
		String info = AppLocalCache.getNoticeCenterInfo();
		if (info != null) {
			try {
				JSONObject json = new JSONObject(info);
				// The null fallback keeps a missing title or logo null, so the getters use their
				// defaults. getInfoString drops the key when putting a null value, so a null
				// round-trips as null.
				title = json.optString("title", null);
				logo = json.optString("logo", null);
				unreadCount = json.optInt("unread_count");
			} catch (JSONException e) {
				// 信息损坏时使用默认值
			}
		}
	}

	/**
	 * Synchronized so two threads cannot each build an instance and read the cache twice.
	 */
	public static synchronized NoticeCenter getInstance() {
		if (instance == null) {
			instance = new NoticeCenter();
		}
		return instance;
	}

	public void setLatestMessage(NoticeCenterMessage latestMessage) {
		this.latestMessage = latestMessage;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	/**
	 * 公告中心的信息(标题、图标、未读数),以JSON字符串保存
	 */
	public String getInfoString() {
		JSONObject json = new JSONObject();
		try {
			json.put("title", title);
			json.put("logo", logo);
			json.put("unread_count", unreadCount);
		} catch (JSONException e) {
			// 不会发生
		}
		return json.toString();
	}

	@Override
	public void setNewMessageCount(int count) {
		super.setNewMessageCount(count);
		AppLocalCache.saveNoticeCenterInfo(getInfoString());
	}

	@Override
	public void resetNewMessageCache() {
		super.resetNewMessageCount();
		AppLocalCache.saveNoticeCenterInfo(getInfoString());
	}

	@Override
	public long getModifyTime() {
		// With no latest message, the stored modifyTime decides the order.
		return latestMessage != null ? latestMessage.getCtime() : super.getModifyTime();
	}

	@Override
	public String getGroupTitle() {
		return title != null ? title : App.getAppContext().getString(R.string.sys_notice);
	}

	@Override
	public String getGroupIcon() {
		return logo != null ? logo : "";
	}

	@Override
	public String getLatestMessageContent() {
		if (latestMessage == null)
			return "";
		if (latestMessage.getLeftCard() != null)
			return latestMessage.getLeftCard().getTitle();
		return latestMessage.getTitle();
	}

	@Override
	public int getLatestMessageSendStatus() {
		return SEND_OK;
	}

	@Override
	public boolean notificationIsOpened() {
		return true;
	}
}
