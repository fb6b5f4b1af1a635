/*
 * Carries one TSpace as an event payload; the setter lets a holder swap that TSpace after
 * construction.
 */
package com.talnetec.ixvaren.ui.teaching.event;

import com.talnetec.ixvaren.ui.teaching.model.TSpace;

public class AddSpaceEvent {
    private TSpace tSpace;

    public AddSpaceEvent(TSpace tSpace) {
        this.tSpace = tSpace;
    }

    public TSpace gettSpace() {
        return tSpace;
    }

    public void settSpace(TSpace tSpace) {
        this.tSpace = tSpace;
    }
}
