/*
 * Immutable event holding the comment being replied to, set once in the constructor and read by
 * getComment.
 */
package com.talnetec.ixvaren.ui.newsfeed.event;

import com.talnetec.ixvaren.model.Comment;

/**
 * Event for the comment input taking focus to reply to a comment.
 */
public class ObtainFocusEvent {

	private Comment comment;

	public ObtainFocusEvent(Comment comment) {
		super();
		this.comment = comment;
	}

	public Comment getComment() {
		return comment;
	}
}
