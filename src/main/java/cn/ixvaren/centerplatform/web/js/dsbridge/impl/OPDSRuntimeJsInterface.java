/*
 * Exposes the runtime bridge object. scan keeps the caller's completion handler until native code
 * reports a ds_scan_qrcode result, and that result then completes the handler once.
 */
package cn.ixvaren.centerplatform.web.js.dsbridge.impl;

import android.webkit.JavascriptInterface;

import cn.ixvaren.centerplatform.utils.OPLogUtil;
import cn.ixvaren.centerplatform.web.js.dsbridge.BaseOPDsJavascriptInterface;

import wendu.dsbridge.CompletionHandler;

/**
 * 运行时约定的一些定义
 */
public class OPDSRuntimeJsInterface extends BaseOPDsJavascriptInterface {

    public static final String ACTION_SCAN_QRCODE = "ds_scan_qrcode";

    private CompletionHandler scanHandler;

    public OPDSRuntimeJsInterface() {
        super("runtime");
    }

    @Override
    protected void initAsyncActionList() {
        super.initAsyncActionList();
        // Claiming this name lets OPDSJsManager route scan results to this object.
        asyncActionList.add(ACTION_SCAN_QRCODE);
    }

    @JavascriptInterface
    public void weblogin(Object data, CompletionHandler handler){

    }

    @JavascriptInterface
    public void scan(Object data, CompletionHandler handler){
        OPLogUtil.e(this.logTag, "scan args = " + data.toString());
        // Only one pending handler is held, so a second scan before a result replaces the first.
        this.scanHandler = handler;
    }

    @Override
    public void handleAsyncActionResult(String actionName, int status, Object data) {
        super.handleAsyncActionResult(actionName, status, data);

        if (ACTION_SCAN_QRCODE.equals(actionName)){
            if (this.scanHandler == null){
                return;
            }
            this.scanHandler.complete(data);
            // Cleared after completing, so a later result that arrives without a new scan stops at
            // the null check.
            this.scanHandler = null;
        }
    }
}
