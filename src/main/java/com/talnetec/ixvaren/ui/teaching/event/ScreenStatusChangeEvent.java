/*
 * Reports the screen state, where true means the screen went off; the value is fixed at
 * construction.
 */
package com.talnetec.ixvaren.ui.teaching.event;

public class ScreenStatusChangeEvent {
    private boolean isScreenOff;

    public ScreenStatusChangeEvent(boolean isScreenOff) {
        this.isScreenOff = isScreenOff;
    }

    public boolean isScreenOff() {
        return isScreenOff;
    }
}
