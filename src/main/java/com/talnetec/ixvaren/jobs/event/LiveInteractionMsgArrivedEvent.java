/*
 * A mutable holder for one LiveInteractionMessage. The constructor sets it and setMsg can replace
 * it.
 */
package com.talnetec.ixvaren.jobs.event;

import com.talnetec.ixvaren.model.LiveInteractionMessage;

public class LiveInteractionMsgArrivedEvent {

    private LiveInteractionMessage msg;

    public LiveInteractionMsgArrivedEvent(LiveInteractionMessage msg) {
        this.msg = msg;
    }

    public LiveInteractionMessage getMsg() {
        return msg;
    }

    public void setMsg(LiveInteractionMessage msg) {
        this.msg = msg;
    }
}
