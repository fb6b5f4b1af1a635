/*
 * Immutable event holding the long id of the course whose messages were deleted; it is posted
 * after TCourseMessageDao clears them.
 */
package com.talnetec.ixvaren.ui.teaching.event;

/**
 * Tells that the local messages of one course have been cleared.
 */
public class OnClearedTCourseMessageEvent {
    private long courseId;

    public OnClearedTCourseMessageEvent(long courseId) {
        this.courseId = courseId;
    }

    public long getCourseId() {
        return courseId;
    }
}
