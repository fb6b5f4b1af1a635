/*
 * Carries one ElectiveCourse as the payload of a course-update event; the constructor and the
 * setter both just store the reference, so receivers get that same object.
 */
package com.talnetec.ixvaren.ui.home.app.education.event;

import com.talnetec.ixvaren.ui.home.app.education.model.ElectiveCourse;

public class UpdateCourseEvent {

    private ElectiveCourse electiveCourse;

    public ElectiveCourse getElectiveCourse() {
        return electiveCourse;
    }

    public void setElectiveCourse(ElectiveCourse electiveCourse) {
        this.electiveCourse = electiveCourse;
    }

    public UpdateCourseEvent(ElectiveCourse electiveCourse) {
        this.electiveCourse = electiveCourse;
    }
}
