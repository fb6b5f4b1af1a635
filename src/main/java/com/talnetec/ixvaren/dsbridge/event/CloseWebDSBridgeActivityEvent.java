package com.talnetec.ixvaren.dsbridge.event;

/**
 * 关闭WebDSBridgeActivity的事件
 */
public class CloseWebDSBridgeActivityEvent {
}
