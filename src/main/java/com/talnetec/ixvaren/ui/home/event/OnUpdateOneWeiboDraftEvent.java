/*
 * Event payload pairing a WeiboDraft with an optional ExtraAction: PublishWeiboJob posts it
 * without an action after re-saving a failed draft, and with DELETE_WEIBO_DRAFT after a successful
 * send, so receivers can tell a saved draft from a removed one.
 */
package com.talnetec.ixvaren.ui.home.event;

import com.talnetec.ixvaren.model.WeiboDraft;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;

public class OnUpdateOneWeiboDraftEvent {

	private WeiboDraft draft;
	private ExtraAction extraAction;
	
	public OnUpdateOneWeiboDraftEvent(WeiboDraft draft) {
		super();
		this.draft = draft;
	}

	public WeiboDraft getDraft() {
		return draft;
	}

	public void setDraft(WeiboDraft draft) {
		this.draft = draft;
	}

	public ExtraAction getExtraAction() {
		return extraAction;
	}

	/**
	 * 删除草稿时必须指定该值！
	 */
	public OnUpdateOneWeiboDraftEvent setExtraAction(ExtraAction extraAction) {
		this.extraAction = extraAction;
		// Returns this so the action can be chained onto the constructor inside the post call.
		return this;
	}
}
