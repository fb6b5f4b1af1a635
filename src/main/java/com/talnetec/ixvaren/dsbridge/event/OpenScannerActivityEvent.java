package com.talnetec.ixvaren.dsbridge.event;

/**
 * 后台发起打开扫描二维码界面
 */
public class OpenScannerActivityEvent {
}
