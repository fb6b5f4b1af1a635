/*
 * Event object that carries one MassSendHistory to subscribers; the reference is fixed at
 * construction and has no setter.
 */
package com.talnetec.ixvaren.event;

import com.talnetec.ixvaren.model.MassSendHistory;

/**
 * 成功创建一条群发后发出,携带新建的群发记录
 */
public class OnPostCreateOneMassSendEvent {
    private MassSendHistory history;

    public OnPostCreateOneMassSendEvent(MassSendHistory history) {
        this.history = history;
    }

    public MassSendHistory getHistory() {
        return history;
    }
}
