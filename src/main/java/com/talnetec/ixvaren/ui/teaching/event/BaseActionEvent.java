/*
 * Immutable pair of a CommonAction and a course id, both given to the constructor and read through
 * getters; neither is checked for null.
 */
package com.talnetec.ixvaren.ui.teaching.event;

/**
 * Common part of the action events: what happened and in which course.
 */
public class BaseActionEvent {
    private CommonAction action;
    private String courseId;

    public BaseActionEvent(CommonAction action, String courseId) {
        this.action = action;
        this.courseId = courseId;
    }

    public CommonAction getAction() {
        return action;
    }

    public String getCourseId() {
        return courseId;
    }
}
