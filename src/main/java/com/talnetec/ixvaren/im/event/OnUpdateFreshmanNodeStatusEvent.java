/*
 * Wraps one FreshmanProcessor.PushedFreshmanNodeInfo so it can be posted as an event; the value is
 * set by the constructor and only read back through getNodeInfo.
 */
package com.talnetec.ixvaren.im.event;

import com.talnetec.ixvaren.im.processor.message.FreshmanProcessor;

/**
 * 推送的迎新节点状态变化
 */
public class OnUpdateFreshmanNodeStatusEvent {
    private FreshmanProcessor.PushedFreshmanNodeInfo nodeInfo;

    public OnUpdateFreshmanNodeStatusEvent(FreshmanProcessor.PushedFreshmanNodeInfo nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

    public FreshmanProcessor.PushedFreshmanNodeInfo getNodeInfo() {
        return nodeInfo;
    }
}
