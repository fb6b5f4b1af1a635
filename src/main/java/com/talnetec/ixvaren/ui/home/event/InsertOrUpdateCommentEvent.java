/*
 * Carries one Comment, given once to the constructor and read back through getComment; the class
 * offers no setter.
 */
package com.talnetec.ixvaren.ui.home.event;

import com.talnetec.ixvaren.model.Comment;

/**
 * Event for one comment being inserted or updated.
 */
public class InsertOrUpdateCommentEvent {

	private Comment comment;

	public InsertOrUpdateCommentEvent(Comment comment) {
		super();
		this.comment = comment;
	}

	public Comment getComment() {
		return comment;
	}
}
