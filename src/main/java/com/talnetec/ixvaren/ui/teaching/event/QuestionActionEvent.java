/*
 * Action event whose payload is a TProblem under the name question. Its fields match
 * AnswerActionEvent, so only the event class tells the two apart for EventBus subscribers.
 */
package com.talnetec.ixvaren.ui.teaching.event;

import com.talnetec.ixvaren.ui.teaching.model.TProblem;

public class QuestionActionEvent extends BaseActionEvent {
    private TProblem question;

    public QuestionActionEvent(CommonAction action, String courseId, TProblem question) {
        super(action, courseId);
        this.question = question;
    }

    public TProblem getQuestion() {
        return question;
    }

    public void setQuestion(TProblem question) {
        this.question = question;
    }
}
