/*
 * Event carrying a TCourse, a TCourseMessage and a flag isOnlyResetUnReadCount. The constructor
 * sets only the two objects, so the flag stays false until setOnlyResetUnReadCount is called.
 */
package com.talnetec.ixvaren.ui.teaching.event;

import com.talnetec.ixvaren.ui.teaching.model.TCourse;
import com.talnetec.ixvaren.ui.teaching.model.TCourseMessage;

public class InsertOrUpdateTcourseOrTCourseMsgEvent {

    private TCourse course;

    private TCourseMessage courseMessage;

    private boolean isOnlyResetUnReadCount;

    public InsertOrUpdateTcourseOrTCourseMsgEvent(TCourse course, TCourseMessage courseMessage) {
        this.course = course;
        this.courseMessage = courseMessage;
    }

    public TCourse getCourse() {
        return course;
    }

    public void setCourse(TCourse course) {
        this.course = course;
    }

    public TCourseMessage getCourseMessage() {
        return courseMessage;
    }

    public void setCourseMessage(TCourseMessage courseMessage) {
        this.courseMessage = courseMessage;
    }

    public boolean isOnlyResetUnReadCount() {
        return isOnlyResetUnReadCount;
    }

    /**
     * Returns this, so the flag can be set while building the event, as in new
     * InsertOrUpdateTcourseOrTCourseMsgEvent(course, msg).setOnlyResetUnReadCount(true).
     */
    public InsertOrUpdateTcourseOrTCourseMsgEvent setOnlyResetUnReadCount(boolean onlyResetUnReadCount) {
        isOnlyResetUnReadCount = onlyResetUnReadCount;
        return this;
    }
}
