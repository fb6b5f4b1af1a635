/*
 * Wraps a single NoticeCenterMessage for receivers of this event; the constructor sets it and
 * setNcm can replace it.
 */
package com.talnetec.ixvaren.ui.message.event;

import com.talnetec.ixvaren.model.NoticeCenterMessage;

public class InsertOrUpdateNoticeCenterMessageEvent {
    private NoticeCenterMessage ncm;

    public InsertOrUpdateNoticeCenterMessageEvent(NoticeCenterMessage ncm) {
        this.ncm = ncm;
    }

    public NoticeCenterMessage getNcm() {
        return ncm;
    }

    public void setNcm(NoticeCenterMessage ncm) {
        this.ncm = ncm;
    }
}
