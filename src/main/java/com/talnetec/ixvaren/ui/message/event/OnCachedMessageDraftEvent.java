package com.talnetec.ixvaren.ui.message.event;

/**
 * 缓存消息草稿事件
 *
 */
public class OnCachedMessageDraftEvent {
}
