/*
 * Holds one PLMessage for receivers of this event; the constructor sets it and the setter can
 * replace it later.
 */
package com.talnetec.ixvaren.ui.message.event;

import com.talnetec.ixvaren.model.PLMessage;

/**
 * 清空私信聊天记录
 *
 */
public class ClearPlMsgEvent {
    private PLMessage plMessage; // 要清空的私信组

    public ClearPlMsgEvent(PLMessage plMessage) {
        this.plMessage = plMessage;
    }

    public PLMessage getPlMessage() {
        return plMessage;
    }

    public void setPlMessage(PLMessage plMessage) {
        this.plMessage = plMessage;
    }
}
