package com.talnetec.ixvaren.event;

/**
 * 服务端要求验证设备(设备不匹配)时发出
 */
public class VerifyDeviceEvent {
}
