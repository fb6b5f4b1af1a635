package com.talnetec.ixvaren.im.event;

/**
 * 通知IMService开始管理教学的MQTT连接
 */
public class OnStartManageTeachingMqttEvent {
}
