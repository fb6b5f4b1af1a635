/*
 * Pairs a course membership with its user; this class has no setter for the user field.
 */
package com.talnetec.ixvaren.ui.teaching.model;

/**
 * Membership of a user in a course.
 */
public class TCourseMember extends BaseTModel {
    private static final long serialVersionUID = 1L;

    private TUser user;

    public TUser getUser() {
        return user;
    }
}
