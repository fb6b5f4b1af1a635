/*
 * Holds one flag telling whether turning on the gesture password succeeded; the constructor sets
 * it and setInitSuccess can overwrite it later.
 */
package com.talnetec.ixvaren.ui.my.wallet.event;

/**
 * 开启手势密码
 *
 */
public class InitGesturePasswordEvent {

    private boolean isInitSuccess;

    public InitGesturePasswordEvent(boolean isInitSuccess) {
        this.isInitSuccess = isInitSuccess;
    }

    public boolean isInitSuccess() {
        return isInitSuccess;
    }

    public void setInitSuccess(boolean initSuccess) {
        isInitSuccess = initSuccess;
    }
}
