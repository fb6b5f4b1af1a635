/*
 * A message group entry for a one-step relation, read by Gson from the relation id, name and logo
 * keys, that also carries the latest message and a deletion flag. It supplies the values
 * MessageGroup asks for: title from the name, icon from the logo, time and send status from the
 * latest message, and preview text that prefers a saved draft. Unread reset and notification
 * checks go through OneStepRelationDao and AppLocalCache keyed by id. updateExtraParam copies the
 * changing state from a fresher copy of the same relation.
 */
package com.talnetec.ixvaren.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.OneStepRelationDao;

/**
 * 一步关联模型
 * 
 */

public class OneStepRelation extends MessageGroup {

	private static final long serialVersionUID = 1L;
	@SerializedName("one_step_relation_id")
	private String id;
	@SerializedName("one_step_relation_name")
	private String name;
	@SerializedName("one_step_relation_logo")
	private String logo;
	private OneStepRelationMessage latestMessage;
	/**
	 * Stored as an int where 1 means deleted; setDel writes 1 or 0.
	 */
	private int isDel;

	@Override
	public void resetNewMessageCache() {
		OneStepRelationDao.getInstance().resetUnreadCount(id);
	}

	@Override
	public long getModifyTime() {
		// Prefers the latest message's time. Without one it uses the inherited modifyTime, or the
		// current Unix time in seconds when that is 0.
		if (latestMessage != null)
			return latestMessage.getMtime();
		else {
			return modifyTime == 0 ? System.currentTimeMillis() / 1000 : modifyTime;
		}
	}

	@Override
	public String getGroupTitle() {
		return name;
	}

	@Override
	public String getLatestMessageContent() {
		// A non-empty draft saved under the one-step-relation category and this id wins over the
		// latest message and is shown after the draft label string.
		String draft = AppLocalCache.getMessageCache(
				MessageGroupDraftCategory.ONE_STEP_RELATION.getValue(), id);
		if (!TextUtils.isEmpty(draft))
			return App.getAppContext().getString(R.string.draft) + draft;
		if (latestMessage != null)
			return latestMessage.getContent();
		else
			return "";
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public OneStepRelationMessage getLatestMessage() {
		return latestMessage;
	}

	public void setLatestMessage(OneStepRelationMessage message) {
		this.latestMessage = message;
	}

	public boolean isDel() {
		return isDel == 1;
	}

	public void setDel(boolean isDel) {
		this.isDel = isDel ? 1 : 0;
	}

	// 更新传递过来的一步关联的属性值
	public void updateExtraParam(OneStepRelation relation) {
		if (relation == null)
			return;

		// Only these four fields are taken from the other relation; id, name and logo stay as they
		// are. A null argument changes nothing.
		latestMessage = relation.latestMessage;
		isDel = relation.isDel;
		modifyTime = relation.modifyTime;
		unreadCount = relation.unreadCount;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;

		if (o instanceof OneStepRelation) {
			OneStepRelation tmp = (OneStepRelation) o;
			// Equality rests on id alone, and the other object's id must be non-null or this
			// throws NullPointerException.
			return tmp.id.equals(id);
		} else {
			return false;
		}
	}
	@Override
	public String getGroupIcon() {
		return getLogo();
	}

	@Override
	public boolean notificationIsOpened() {
		return AppLocalCache.getOneStepRelationIfNotify(id);
	}

	@Override
	public int getLatestMessageSendStatus() {
		if(latestMessage != null){
			return latestMessage.getSendStatus();
		}
		// With no latest message the group reports SEND_OK.
		return SEND_OK;
	}

}
