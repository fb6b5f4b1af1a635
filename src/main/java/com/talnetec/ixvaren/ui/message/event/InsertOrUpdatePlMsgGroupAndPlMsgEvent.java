/*
 * Carries a PLMessage, optionally with its sender's PersonalLetter, plus an optional ExtraAction
 * and prompt text. Three constructors allow both objects, the message alone, or neither. The
 * action and prompt setters return the event so they chain.
 */
package com.talnetec.ixvaren.ui.message.event;

import com.talnetec.ixvaren.model.PLMessage;
import com.talnetec.ixvaren.model.PersonalLetter;

/**
 * 当发送私信列表、私信聊天记录中加入一条信息时，需要发出此Event
 *
 */
public class InsertOrUpdatePlMsgGroupAndPlMsgEvent {
    private PLMessage plMessage; // 新产生的聊天记录
    private PersonalLetter personalLetter;// 新产生的聊天记录的发送者
    private ExtraAction extraAction;
    /**
     * Free text for the receiver; it stays null unless setPromptMessage is called.
     */
    private String promptMessage;

    public InsertOrUpdatePlMsgGroupAndPlMsgEvent(PLMessage plMessage, PersonalLetter personalLetter) {
        this.plMessage = plMessage;
        this.personalLetter = personalLetter;
    }

    /**
     * Leaves personalLetter null, so only the message reaches the receiver.
     */
    public InsertOrUpdatePlMsgGroupAndPlMsgEvent(PLMessage plMessage) {
        this.plMessage = plMessage;
    }

    public InsertOrUpdatePlMsgGroupAndPlMsgEvent() {
    }

    public PLMessage getPlMessage() {
        return plMessage;
    }

    public void setPlMessage(PLMessage plMessage) {
        this.plMessage = plMessage;
    }

    public PersonalLetter getPersonalLetter() {
        return personalLetter;
    }

    public void setPersonalLetter(PersonalLetter personalLetter) {
        this.personalLetter = personalLetter;
    }


    public InsertOrUpdatePlMsgGroupAndPlMsgEvent setExtraAction(ExtraAction extraAction) {
        this.extraAction = extraAction;
        return this;
    }

    public ExtraAction getExtraAction() {
        return extraAction;
    }

    public String getPromptMessage() {
        return promptMessage;
    }

    /**
     * Returning this allows new
     * InsertOrUpdatePlMsgGroupAndPlMsgEvent(msg).setExtraAction(ExtraAction.EXIT_PL_GROUP).setPromptMessage(text)
     * in one expression.
     */
    public InsertOrUpdatePlMsgGroupAndPlMsgEvent setPromptMessage(String promptMessage) {
        this.promptMessage = promptMessage;

        return this;
    }
}
