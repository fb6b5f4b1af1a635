package com.talnetec.ixvaren.ui.message.event;

/**
 * Extra operations an insert-or-update event can carry alongside its data.
 */
public enum ExtraAction {
    PL_GROUP_CHANGE_MEMBER,// 私信群组人员改变
    EXIT_PL_GROUP,// 退出私信群组
    CHANGE_MEETING_JOIN_STATE,// 更改会议参与状态
    DELETE_MEETING,//删除会议
    DELETE_CLASSROOM,//删除班级
    DELETE_ORG,//删除团队
    DELETE_WEIBO_DRAFT,//删除微博草稿
    DELETE_SERVING_MSG;//删除服务类消息
}
