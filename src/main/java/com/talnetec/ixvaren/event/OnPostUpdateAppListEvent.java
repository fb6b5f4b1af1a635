package com.talnetec.ixvaren.event;

/**
 * 应用列表更新后发出
 */
public class OnPostUpdateAppListEvent {
}
