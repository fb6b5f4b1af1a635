/*
 * Defines the contract each scan handler implements and the Result value passed to it.
 * HandlerManager maps every string from getNeedHandleActionList to the handler and later calls
 * handleResult with the server's action and parameter.
 */
package com.talnetec.ixvaren.ui.scan.handler;

import android.app.Activity;

import java.util.List;

/*
 * 二维码处理器
 */
public interface IQRCodeHandler {

    /**
     * Each handler builds its action strings as this prefix plus a name and a trailing colon. The
     * server's action must equal one of them exactly to match.
     */
    public static final String ACTION_PREFIX = "ZY:TCH:";

    public static class Result {
        Activity activity;
        String action;
        String parameter;
        String originalQRcode;
        /**
         * Null when the four-argument constructor is used, which is the one HandlerManager calls.
         */
        Object extraObj;

        public Result(Activity activity, String action, String parameter, String originalQRcode) {
            this(activity, action, parameter, originalQRcode, null);
        }

        public Result(Activity activity, String action, String parameter, String originalQRcode, Object extraObj) {
            this.activity = activity;
            this.action = action;
            this.parameter = parameter;
            this.originalQRcode = originalQRcode;
            this.extraObj = extraObj;
        }

        public Activity getActivity() {
            return activity;
        }

        public String getAction() {
            return action;
        }

        public String getParameter() {
            return parameter;
        }

        public String getOriginalQRcode() {
            return originalQRcode;
        }

        public Object getExtraObj() {
            return extraObj;
        }
    }

    /**
     * Receives results for the handler's declared actions; the default handler also receives every
     * unmatched action.
     */
    void handleResult(Result result);
    //子类的具体实现，返回 处理器需要处理的动作。
    List<String> getNeedHandleActionList();
}
