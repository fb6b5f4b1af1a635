/*
 * Carries one Weibo fixed at construction, plus a publish flag that stays false until
 * setPublishNewWeiboOperate sets it.
 */
package com.talnetec.ixvaren.ui.home.event;

import com.talnetec.ixvaren.model.Weibo;

/**
 * Event for one weibo being inserted or updated; a new-weibo publish is flagged so that lists put it on top.
 */
public class InsertOrUpdateWeiboEvent {

	private Weibo weibo;
	private boolean publishNewWeiboOperate;

	public InsertOrUpdateWeiboEvent(Weibo weibo) {
		super();
		this.weibo = weibo;
	}

	public Weibo getWeibo() {
		return weibo;
	}

	public boolean isPublishNewWeiboOperate() {
		return publishNewWeiboOperate;
	}

	/**
	 * Returns this, so the flag can be chained straight onto the constructor call.
	 */
	public InsertOrUpdateWeiboEvent setPublishNewWeiboOperate(boolean publishNewWeiboOperate) {
		this.publishNewWeiboOperate = publishNewWeiboOperate;
		return this;
	}
}
