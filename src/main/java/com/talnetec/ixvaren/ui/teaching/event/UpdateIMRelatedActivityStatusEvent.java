/*
 * Carries one IMRelatedActivityStatus value, set only by the constructor; with no setter, the
 * status stays fixed for each event.
 */
package com.talnetec.ixvaren.ui.teaching.event;

import com.talnetec.ixvaren.im.model.IMRelatedActivityStatus;

public class UpdateIMRelatedActivityStatusEvent  {

    private IMRelatedActivityStatus status;

    public UpdateIMRelatedActivityStatusEvent(IMRelatedActivityStatus status) {
        this.status = status;
    }

    public IMRelatedActivityStatus getStatus() {
        return status;
    }
}
