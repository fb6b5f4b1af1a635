/*
 * Carries a meeting together with a list of its messages, plus a flag for changed key properties
 * and an optional ExtraAction. The two-argument constructor fills the pair. The flag and action
 * setters return the event, so a sender can build and configure it in one expression.
 */
package com.talnetec.ixvaren.ui.message.event;

import com.talnetec.ixvaren.model.Meeting;
import com.talnetec.ixvaren.model.MeetingMessage;

import java.util.List;

public class InsertOrUpdateMeetingAndMeetingMessageEvent {
    private Meeting meeting;
    private List<MeetingMessage> meetingMessageList;
    private boolean isMeetingParamsHasChanged; // 会议的关键属性是否有变化
    /**
     * Stays null unless setExtraAction is called; holds one ExtraAction value such as
     * CHANGE_MEETING_JOIN_STATE or DELETE_MEETING.
     */
    private ExtraAction extraAction;

    public InsertOrUpdateMeetingAndMeetingMessageEvent(Meeting meeting,
                                                       List<MeetingMessage> meetingMessageList) {
        this.meeting = meeting;
        this.meetingMessageList = meetingMessageList;
    }

    /**
     * Leaves the meeting and list null and the flag false until the setters fill them.
     */
    public InsertOrUpdateMeetingAndMeetingMessageEvent() {
    }

    public Meeting getMeeting() {
        return meeting;
    }

    public void setMeeting(Meeting meeting) {
        this.meeting = meeting;
    }

    public List<MeetingMessage> getMeetingMessageList() {
        return meetingMessageList;
    }

    public void setMeetingMessageList(List<MeetingMessage> meetingMessageList) {
        this.meetingMessageList = meetingMessageList;
    }

    public boolean isMeetingParamsHasChanged() {
        return isMeetingParamsHasChanged;
    }

    /**
     * Returns this so the call can be chained, e.g. new
     * InsertOrUpdateMeetingAndMeetingMessageEvent(m, list).setMeetingParamsHasChanged(true).
     */
    public InsertOrUpdateMeetingAndMeetingMessageEvent setMeetingParamsHasChanged(boolean isMeetingParamsHasChanged) {
        this.isMeetingParamsHasChanged = isMeetingParamsHasChanged;

        return this;
    }

    public ExtraAction getExtraAction() {
        return extraAction;
    }

    public InsertOrUpdateMeetingAndMeetingMessageEvent setExtraAction(ExtraAction extraAction) {
        this.extraAction = extraAction;

        return this;
    }
}
