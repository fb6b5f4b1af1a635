/*
 * Action event whose payload is a TComment. The action kind and course id are passed up to
 * BaseActionEvent through the super call.
 */
package com.talnetec.ixvaren.ui.teaching.event;

import com.talnetec.ixvaren.ui.teaching.model.TComment;

public class CommentActionEvent extends BaseActionEvent {
    private TComment comment;

    public CommentActionEvent(CommonAction action, String courseId, TComment comment) {
        super(action, courseId);
        this.comment = comment;
    }

    public TComment getComment() {
        return comment;
    }

    public void setComment(TComment comment) {
        this.comment = comment;
    }
}
