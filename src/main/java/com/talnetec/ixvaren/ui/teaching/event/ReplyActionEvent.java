/*
 * Action event whose payload is a TAnswer; the action kind and course id are held by
 * BaseActionEvent through the super call.
 */
package com.talnetec.ixvaren.ui.teaching.event;

import com.talnetec.ixvaren.ui.teaching.model.TAnswer;

public class ReplyActionEvent extends BaseActionEvent {
    private TAnswer answer;

    public ReplyActionEvent(CommonAction action, String courseId, TAnswer answer) {
        super(action, courseId);
        this.answer = answer;
    }

    public TAnswer getAnswer() {
        return answer;
    }

    public void setAnswer(TAnswer answer) {
        this.answer = answer;
    }
}
