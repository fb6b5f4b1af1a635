/*
 * Carries a OneStepRelation and one OneStepRelationMessage to the receiver, with an optional
 * ExtraAction describing a special operation. The constructor takes the pair, and setExtraAction
 * returns the event so it chains onto that call.
 */
package com.talnetec.ixvaren.ui.message.event;

import com.talnetec.ixvaren.model.OneStepRelation;
import com.talnetec.ixvaren.model.OneStepRelationMessage;

public class InsertOrUpdateOneStepRelationAndMessageEvent {
    private OneStepRelation relation;
    private OneStepRelationMessage message;
    /**
     * Stays null unless setExtraAction is called, since the constructor sets only the relation and
     * the message.
     */
    private ExtraAction extraAction;

    public InsertOrUpdateOneStepRelationAndMessageEvent(OneStepRelation relation, OneStepRelationMessage message) {
        this.relation = relation;
        this.message = message;
    }

    public OneStepRelation getRelation() {
        return relation;
    }

    public void setRelation(OneStepRelation relation) {
        this.relation = relation;
    }

    public OneStepRelationMessage getMessage() {
        return message;
    }

    public void setMessage(OneStepRelationMessage message) {
        this.message = message;
    }


    /**
     * Returns this, so the call can follow the constructor in one expression.
     */
    public InsertOrUpdateOneStepRelationAndMessageEvent setExtraAction(ExtraAction extraAction) {
        this.extraAction = extraAction;
        return this;
    }

    public ExtraAction getExtraAction() {
        return extraAction;
    }
}
