/*
 * Carries a classroom together with a list of its messages, plus a flag and an ExtraAction that
 * tell the receiver what kind of change happened. The two-argument constructor fills the pair. The
 * flag and action setters return the event, so they can be chained onto it.
 */
package com.talnetec.ixvaren.ui.message.event;

import com.talnetec.ixvaren.model.Classroom;
import com.talnetec.ixvaren.model.ClassroomMessage;

import java.util.List;

public class InsertOrUpdateClassroomAndClassroomMessageEvent {
    private Classroom classroom;
    private List<ClassroomMessage> classroomMessageList;
    private boolean classroomParamsHasChanged; // 班级的关键属性是否有变化
    /**
     * Stays null unless setExtraAction is called, since neither constructor sets it.
     */
    private ExtraAction extraAction; // 特殊的操作

    public InsertOrUpdateClassroomAndClassroomMessageEvent(Classroom classroom,
                                                           List<ClassroomMessage> classroomMessageList) {
        this.classroom = classroom;
        this.classroomMessageList = classroomMessageList;
    }

    /**
     * Leaves every field at its default: null objects and a false flag.
     */
    public InsertOrUpdateClassroomAndClassroomMessageEvent() {
    }

    public Classroom getClassroom() {
        return classroom;
    }

    public void setClassroom(Classroom classroom) {
        this.classroom = classroom;
    }

    public List<ClassroomMessage> getClassroomMessageList() {
        return classroomMessageList;
    }

    public void setClassroomMessageList(List<ClassroomMessage> classroomMessageList) {
        this.classroomMessageList = classroomMessageList;
    }

    public boolean isClassroomParamsHasChanged() {
        return classroomParamsHasChanged;
    }

    /**
     * Returning this allows new InsertOrUpdateClassroomAndClassroomMessageEvent(c,
     * list).setClassroomParamsHasChanged(true).setExtraAction(ExtraAction.DELETE_CLASSROOM) in one
     * expression.
     */
    public InsertOrUpdateClassroomAndClassroomMessageEvent setClassroomParamsHasChanged(boolean classroomParamsHasChanged) {
        this.classroomParamsHasChanged = classroomParamsHasChanged;

        return this;
    }

    public ExtraAction getExtraAction() {
        return extraAction;
    }

    public InsertOrUpdateClassroomAndClassroomMessageEvent setExtraAction(ExtraAction extraAction) {
        this.extraAction = extraAction;

        return this;
    }
}
