package com.talnetec.ixvaren.service.version;

/**
 * 强制关闭应用的事件
 * 
 */
public class ForcibleCloseAppEvent {
}
