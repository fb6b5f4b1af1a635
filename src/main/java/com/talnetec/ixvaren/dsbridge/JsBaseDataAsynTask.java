/*
 * Wraps one bridge request. A subclass does its work in onExcute and replies through the stored
 * handler, and excute turns any thrown exception into a code 0 reply. onExcute runs directly on
 * the calling thread.
 */
package com.talnetec.ixvaren.dsbridge;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.tencent.bugly.crashreport.CrashReport;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

public abstract class JsBaseDataAsynTask {

    protected CompletionHandler handler;

    public JsBaseDataAsynTask(CompletionHandler handler) {
        this.handler = handler;
    }

    public void excute() {
        try {
            onExcute();
        } catch (JSONException e) {
            CrashReport.postCatchedException(e);
            String resultMsg = BaseJsApi.buildResultMsg(BaseJsApi.CODE_FAIL, App.getAppContext().getString(R.string.opreation_failure), "\"\"");
            try {
                handler.complete(new JSONObject(resultMsg));
            } catch (JSONException e1) {
            }
        } catch (Exception e) {
            // Other failures send their own message, and a null message is joined in as the text
            // null.
            String resultMsg = BaseJsApi.buildResultMsg(BaseJsApi.CODE_FAIL, e.getMessage(), "\"\"");
            try {
                handler.complete(new JSONObject(resultMsg));
            } catch (JSONException e1) {
            }
        }

    }

    public abstract void onExcute() throws ZYException, BizFailure, JSONException;
}
