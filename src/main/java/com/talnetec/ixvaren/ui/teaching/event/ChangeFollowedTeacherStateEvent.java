/*
 * Immutable event holding one TUser, set in the constructor and returned unchanged by gettUser.
 */
package com.talnetec.ixvaren.ui.teaching.event;

import com.talnetec.ixvaren.ui.teaching.model.TUser;

/**
 * Carries a teacher whose followed state has just changed.
 */
public class ChangeFollowedTeacherStateEvent {
    private TUser tUser;

    public ChangeFollowedTeacherStateEvent(TUser tUser) {
        this.tUser = tUser;
    }

    public TUser gettUser() {
        return tUser;
    }
}
