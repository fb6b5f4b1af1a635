/*
 * Wraps one bridge call so that any exception thrown by onExcute reaches the JavaScript caller as
 * a failure result instead of escaping.
 */
package cn.ixvaren.centerplatform.web.js.dsbridge;

import cn.ixvaren.centerplatform.web.js.dsbridge.model.OPDSResult;

import wendu.dsbridge.CompletionHandler;

/**
 * 同步调用js方法抽象基类
 */

public abstract class OPDSBridgeJsSyncTask {

    protected CompletionHandler handler;

    public OPDSBridgeJsSyncTask(CompletionHandler handler) {
        this.handler = handler;
    }

    /**
     * 执行同步操作，出现异常时返回失败结果
     */
    public void excute() {
        try {
            onExcute();
        } catch (Exception e) {
            // If onExcute completed before it threw, the handler receives this failure as a
            // further completion.
            handler.complete(OPDSResult.genFailResultJsonString(e.getMessage()));
        }
    }

    /**
     * 在此中 必须 调用一次handler.complete，可以根据条件调用多次，
     */
    public abstract void onExcute() throws Exception;
}
