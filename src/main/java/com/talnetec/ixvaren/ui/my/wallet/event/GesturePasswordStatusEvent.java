/*
 * Holds one cancel flag for the gesture password status, set at construction and replaceable later
 * through setCancel.
 */
package com.talnetec.ixvaren.ui.my.wallet.event;

/**
 * 手势密码状态
 *
 */
public class GesturePasswordStatusEvent {

    private boolean isCancel;

    public GesturePasswordStatusEvent(boolean isCancel) {
        this.isCancel = isCancel;
    }

    public boolean isCancel() {
        return isCancel;
    }

    public void setCancel(boolean cancel) {
        isCancel = cancel;
    }
}
