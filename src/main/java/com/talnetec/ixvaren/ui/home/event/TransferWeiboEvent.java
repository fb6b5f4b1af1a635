/*
 * Carries one Weibo, given once to the constructor and read back through getWeibo; nothing
 * replaces it later.
 */
package com.talnetec.ixvaren.ui.home.event;

import com.talnetec.ixvaren.model.Weibo;

/**
 * Event for one weibo having been moved to another organization.
 */
public class TransferWeiboEvent {

	private Weibo weibo;

	public TransferWeiboEvent(Weibo weibo) {
		super();
		this.weibo = weibo;
	}

	public Weibo getWeibo() {
		return weibo;
	}
}
