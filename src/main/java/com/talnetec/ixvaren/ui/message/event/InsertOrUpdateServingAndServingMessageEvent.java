/*
 * Carries a Serving together with a list of its ServingMessages, plus a flag for changed key
 * properties and an optional ExtraAction. The two-argument constructor fills the pair. The flag
 * and action setters return the event, so they can be chained onto it.
 */
package com.talnetec.ixvaren.ui.message.event;

import com.talnetec.ixvaren.model.Serving;
import com.talnetec.ixvaren.model.ServingMessage;

import java.util.List;

public class InsertOrUpdateServingAndServingMessageEvent {
    private Serving serving;
    private List<ServingMessage> servingMessageList;
    private boolean servingParamsHasChanged; // serving关键属性是否有变化
    /**
     * Stays null unless setExtraAction is called; DELETE_SERVING_MSG is one value it can hold.
     */
    private ExtraAction extraAction;

    public InsertOrUpdateServingAndServingMessageEvent(Serving serving,
                                                       List<ServingMessage> servingMessageList) {
        this.serving = serving;
        this.servingMessageList = servingMessageList;
    }

    /**
     * Leaves the serving and the list null and the flag false until the setters fill them.
     */
    public InsertOrUpdateServingAndServingMessageEvent() {
    }

    public Serving getServing() {
        return serving;
    }

    public void setServing(Serving serving) {
        this.serving = serving;
    }

    public List<ServingMessage> getServingMessageList() {
        return servingMessageList;
    }

    public void setServingMessageList(List<ServingMessage> servingMessageList) {
        this.servingMessageList = servingMessageList;
    }

    public boolean isServingParamsHasChanged() {
        return servingParamsHasChanged;
    }

    /**
     * Returns this, e.g. new InsertOrUpdateServingAndServingMessageEvent(s,
     * list).setServingParamsHasChanged(true).setExtraAction(ExtraAction.DELETE_SERVING_MSG).
     */
    public InsertOrUpdateServingAndServingMessageEvent setServingParamsHasChanged(boolean servingParamsHasChanged) {
        this.servingParamsHasChanged = servingParamsHasChanged;

        return this;
    }

    public InsertOrUpdateServingAndServingMessageEvent setExtraAction(ExtraAction extraAction) {
        this.extraAction = extraAction;

        return this;
    }

    public ExtraAction getExtraAction() {
        return extraAction;
    }
}
