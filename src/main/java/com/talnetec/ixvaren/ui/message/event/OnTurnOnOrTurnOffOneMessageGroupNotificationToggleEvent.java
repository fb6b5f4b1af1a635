package com.talnetec.ixvaren.ui.message.event;

/**
 * 当用户开启或者关闭某一消息组的推送通知时，需要发送此事件
 *
 */
public class OnTurnOnOrTurnOffOneMessageGroupNotificationToggleEvent {
}
