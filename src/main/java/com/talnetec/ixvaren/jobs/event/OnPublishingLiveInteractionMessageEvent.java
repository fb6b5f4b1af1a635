/*
 * A mutable holder for a single LiveInteractionMessage. The constructor sets it, and setMessage
 * can later replace it.
 */
package com.talnetec.ixvaren.jobs.event;

import com.talnetec.ixvaren.model.LiveInteractionMessage;

public class OnPublishingLiveInteractionMessageEvent {

    private LiveInteractionMessage message;

    public OnPublishingLiveInteractionMessageEvent(LiveInteractionMessage message) {
        this.message = message;
    }

    public LiveInteractionMessage getMessage() {
        return message;
    }

    public void setMessage(LiveInteractionMessage message) {
        this.message = message;
    }
}
