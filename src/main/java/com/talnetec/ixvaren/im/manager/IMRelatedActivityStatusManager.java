/*
 * Holds one status object per IM-related screen kind, created once in the constructor and kept for
 * the manager's lifetime. Callers read a screen's status through its getter, or pass a fresh
 * status to update, which picks the stored object by the incoming status's activity kind and lets
 * that object take in the new values. The manager is a lazily built process-wide instance, and
 * reset drops it so that the next getInstance builds a new set of status objects.
 */
package com.talnetec.ixvaren.im.manager;

import com.talnetec.ixvaren.im.model.IMRelatedActivityStatus;
import com.talnetec.ixvaren.im.model.IMRelatedActivityStatus.IMRelatedActivity;

/**
 * 与im消息推送有关的界面的状态更新管理器
 */
public class IMRelatedActivityStatusManager {
    /**
     * Created by the first getInstance call and set back to null by reset.
     */
    private static IMRelatedActivityStatusManager instance;

    private IMRelatedActivityStatus tcourseStatus;                  //教学中界面状态
    private IMRelatedActivityStatus personalLetterStatus;           //私信中界面状态
    private IMRelatedActivityStatus servingStatus;                  //服务中界面状态
    private IMRelatedActivityStatus meetingStatus;                  //会议界面状态
    private IMRelatedActivityStatus classroomStatus;                //课堂界面状态
    private IMRelatedActivityStatus oneStepRelationStatus;          // 一步关系界面状态
    private IMRelatedActivityStatus noticeCenterStatus;             // 消息中心界面状态


    /**
     * Each status starts bound to its own activity kind, so update can route by that kind alone.
     */
    private IMRelatedActivityStatusManager() {
        tcourseStatus = new IMRelatedActivityStatus(IMRelatedActivity.T_COURSE);
        personalLetterStatus = new IMRelatedActivityStatus(IMRelatedActivity.PL);
        servingStatus = new IMRelatedActivityStatus(IMRelatedActivity.SERVING);
        meetingStatus = new IMRelatedActivityStatus(IMRelatedActivity.MEETING);
        classroomStatus = new IMRelatedActivityStatus(IMRelatedActivity.CLASSROOM);
        oneStepRelationStatus = new IMRelatedActivityStatus(IMRelatedActivity.ONE_STEP_RELATION);
        noticeCenterStatus = new IMRelatedActivityStatus(IMRelatedActivity.NCM);
    }

    public static IMRelatedActivityStatusManager getInstance() {
        if (instance == null) {
            instance = new IMRelatedActivityStatusManager();
        }
        return instance;
    }

    /**
     * Only the static reference is cleared; callers still holding the old manager or its status
     * objects keep using those, while the next getInstance builds fresh ones that start from their
     * constructed state.
     */
    public void reset() {
        instance = null;
    }

    public IMRelatedActivityStatus getTcourseStatus() {
        return tcourseStatus;
    }

    public IMRelatedActivityStatus getPersonalLetterStatus() {
        return personalLetterStatus;
    }

    public IMRelatedActivityStatus getServingStatus() {
        return servingStatus;
    }

    public IMRelatedActivityStatus getMeetingStatus() {
        return meetingStatus;
    }

    public IMRelatedActivityStatus getClassroomStatus() {
        return classroomStatus;
    }

    public IMRelatedActivityStatus getOneStepRelationStatus() {
        return oneStepRelationStatus;
    }

    public IMRelatedActivityStatus getNoticeCenterStatus() {
        return noticeCenterStatus;
    }

    /**
     * 更新界面状态
     *
     * @param newStatus 新的界面状态
     */
    public void update(IMRelatedActivityStatus newStatus) {
        // Routing uses the kind carried in newStatus, e.g. a status built with CLASSROOM only
        // changes classroomStatus. A null kind makes the enum switch throw NullPointerException,
        // and a kind matching no case is ignored.
        switch (newStatus.getImRelatedActivity()) {
            case T_COURSE:
                tcourseStatus.update(newStatus);
                break;
            case CLASSROOM:
                classroomStatus.update(newStatus);
                break;
            case MEETING:
                meetingStatus.update(newStatus);
                break;
            case PL:
                personalLetterStatus.update(newStatus);
                break;
            case SERVING:
                servingStatus.update(newStatus);
                break;
            case ONE_STEP_RELATION:
                oneStepRelationStatus.update(newStatus);
                break;
            case NCM:
                noticeCenterStatus.update(newStatus);
                break;
        }
    }
}
