/*
 * Event holding one message string, set only in the constructor and with no setter.
 */
package com.talnetec.ixvaren.ui.teaching.event;

public class HandlePushedMessageEvent {

    private String message;

    public HandlePushedMessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

}
