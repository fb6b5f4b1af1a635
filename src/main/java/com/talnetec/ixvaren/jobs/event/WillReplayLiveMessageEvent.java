/*
 * A mutable holder for a single LiveInteractionMessage, set by the constructor and replaceable
 * through setMsg.
 */
package com.talnetec.ixvaren.jobs.event;

import com.talnetec.ixvaren.model.LiveInteractionMessage;

/**
 * 即将补播live interaction消息通知
 */
public class WillReplayLiveMessageEvent {

    private LiveInteractionMessage msg;

    public WillReplayLiveMessageEvent(LiveInteractionMessage msg) {
        this.msg = msg;
    }

    public LiveInteractionMessage getMsg() {
        return msg;
    }

    public void setMsg(LiveInteractionMessage msg) {
        this.msg = msg;
    }

}
