package com.talnetec.ixvaren.ui.message.event;

/**
 * 添加或更新最近联系人
 *
 */
public class InsertOrUpdateRecentlyContactEvent {
}
