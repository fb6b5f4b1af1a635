/*
 * Event object that carries the newsfeed item a user opened or commented on; its item can be
 * replaced after construction.
 */
package com.talnetec.ixvaren.ui.newsfeed.event;

import com.talnetec.ixvaren.ui.newsfeed.model.Newsfeed;

public class ViewOrCommentNewsfeedEvent {
	private Newsfeed newsfeed;

	public ViewOrCommentNewsfeedEvent(Newsfeed newsfeed) {
		super();
		this.newsfeed = newsfeed;
	}

	public Newsfeed getNewsfeed() {
		return newsfeed;
	}

	public void setNewsfeed(Newsfeed newsfeed) {
		this.newsfeed = newsfeed;
	}

}
