package com.talnetec.ixvaren.ui.message.event;

/**
 * 当用户修改自己的个人信息或者头像时，需要发送此事件
 *
 */
public class OnCurrentUserModifiedEvent {
}
