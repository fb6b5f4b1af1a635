/*
 * Holds one OneStepRelation for receivers of this event; the constructor sets it and the setter
 * can replace it later.
 */
package com.talnetec.ixvaren.ui.message.event;

import com.talnetec.ixvaren.model.OneStepRelation;

public class ClearRelationMsgEvent {
    private OneStepRelation relation;

    public ClearRelationMsgEvent(OneStepRelation relation) {
        this.relation = relation;
    }

    public OneStepRelation getRelation() {
        return relation;
    }

    public void setRelation(OneStepRelation relation) {
        this.relation = relation;
    }
}
