/*
 * Event carrying one TTalk, set in the constructor and replaceable through its setter.
 */
package com.talnetec.ixvaren.ui.teaching.event;

import com.talnetec.ixvaren.ui.teaching.model.TTalk;

public class TalkChangeEvent {

    private TTalk talk;

    public TalkChangeEvent(TTalk talk) {
        this.talk = talk;
    }

    public TTalk getTalk() {
        return talk;
    }

    public void setTalk(TTalk talk) {
        this.talk = talk;
    }
}
