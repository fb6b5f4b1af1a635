/*
 * Bridge object under the "runtime" namespace. It checks page config signatures, hands out auth
 * codes, checks login input, and posts EventBus events to log out, open the scanner or close the
 * web view. Scanning takes two steps: scan stores the handler and posts an event, and the result
 * comes back through JsApiManager.handlerResult with TYPE_SCAN. That call reaches handlerResut
 * here, which completes the stored handler.
 */
package com.talnetec.ixvaren.dsbridge;

import android.content.Context;
import android.webkit.JavascriptInterface;

import cn.ixvaren.android.utils.LogUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.dsbridge.biz.OpenAuthBiz;
import com.talnetec.ixvaren.dsbridge.event.CloseWebDSBridgeActivityEvent;
import com.talnetec.ixvaren.dsbridge.event.OpenScannerActivityEvent;
import com.talnetec.ixvaren.dsbridge.model.ConfigResult;
import com.talnetec.ixvaren.dsbridge.model.LoginResult;
import com.talnetec.ixvaren.event.OnPostLogoutEvent;
import com.tencent.bugly.crashreport.CrashReport;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

public class JsRuntimeApi extends BaseJsApi {
    public static final String TAG = "JsRuntimeApi";
    //扫码
    public static final String TYPE_SCAN = "type_scan";

    /**
     * Holds only the latest scan request, so a second scan before a result replaces the first
     * handler.
     */
    private CompletionHandler scanHandler;

    public JsRuntimeApi(Context context, JsApiManager jsApiManager) {
        super(context, jsApiManager);
    }


    /**
     * 注入js的接口，校验配置签名
     */
    @JavascriptInterface
    public void config(Object args, final CompletionHandler handler) {
        LogUtil.e(TAG, "config args = " + args.toString());
        // The page's JSON is read into ConfigResult before the task runs. A parse error here is
        // therefore thrown to the bridge instead of being turned into a failure reply.
        final ConfigResult configResult = new GsonBuilder().create().fromJson(args.toString(), ConfigResult.class);
        new JsBaseDataAsynTask(handler) {
            String resultMsg;

            @Override
            public void onExcute() throws ZYException, BizFailure, JSONException {
                // The check result, turned to text, becomes the data field as it is, so it must be
                // a JSON value such as true. Otherwise new JSONObject throws, excute sends the
                // generic failure, and the stored status is left unchanged.
                String checkData = String.valueOf(OpenAuthBiz.checkSign(configResult.getOrg_id(), configResult.getClient_id(), configResult.getNoncestr(),
                        configResult.getTimestamp(), configResult.getUrl(), configResult.getSignature(), configResult.getType()));
                resultMsg = BaseJsApi.buildResultMsg(CODE_SUCCESS, "操作成功", checkData);
                JSONObject dataJson = new JSONObject(resultMsg);
                // The code was just set to CODE_SUCCESS, so the status stored is true whenever
                // this line runs.
                boolean configStatus = CODE_SUCCESS == dataJson.getInt("code");
                setConfigResultStatus(configStatus);
                // Storing both the status and the message lets other bridge methods read the
                // outcome of the last config call.
                setConfigResult(resultMsg);
                handler.complete(new JSONObject(resultMsg));
            }
        }.excute();
    }

    /**
     * 获取授权码
     *
     * @param args    传递的参数，一般为空
     */
    @JavascriptInterface
    public void requestAuthCode(Object args, final CompletionHandler handler) {
        LogUtil.e(TAG, "requestAuthCode args = " + args.toString());
        new JsBaseDataAsynTask(handler) {
            String resultMsg;

            @Override
            public void onExcute() throws ZYException, BizFailure {
                // Uses the current user's id and default org. The auth code is inserted as the
                // data field, so it must be JSON text such as a number or a quoted string.
                String authCode = OpenAuthBiz.requestAuthCode(App.getCurrentUser().getId(), App.getCurrentUser().getDefaultOrgId());
                resultMsg = BaseJsApi.buildResultMsg(CODE_SUCCESS, "操作成功", authCode);
                try {
                    handler.complete(new JSONObject(resultMsg));
                } catch (JSONException e) {
                    CrashReport.postCatchedException(e);
                    // Rethrowing as ZYException makes excute reply with this localized text as the
                    // failure message.
                    throw new ZYException(App.getAppContext().getString(R.string.opreation_failure));
                }
            }
        }.excute();
    }

    /**
     * 注入js的接口
     */
    @JavascriptInterface
    public void login(Object args, CompletionHandler handler) {
        LogUtil.e(TAG, "login args = " + args.toString());
        LoginResult loginResult = new GsonBuilder().create().fromJson(args.toString(), LoginResult.class);
        /**
         * 分别取到验证码，账号密码
         */
        if ("mobileVerify".equals(loginResult.getLoginType())) {
            String mobile = loginResult.getUsername();
            String password = loginResult.getPassword();
            if (mobile.length() <= 0) {
                //提示输入手机号
                handlerFailResut(context.getString(R.string.login_mobile), handler);
                return;
            } else if (password.length() <= 0) {
                //提示输入验证码
                handlerFailResut(context.getString(R.string.login_verification_code), handler);
                return;
            }
        }

    }

    /**
     * 处理错误的结果
     *
     * @param message 提示信息
     */
    private void handlerFailResut(String message, CompletionHandler handler) {
        // The data is an empty JSON string, so the page receives code 0, the message, and "" as
        // data.
        String resultMsg = BaseJsApi.buildResultMsg(CODE_FAIL, message, "\"\"");
        try {
            handler.complete(new JSONObject(resultMsg));
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            String errorresultMsg = BaseJsApi.buildResultMsg(1, context.getString(R.string.opreation_failure), "\"\"");
            try {
                handler.complete(new JSONObject(errorresultMsg));
            } catch (JSONException e1) {
            }
        }
    }

    /**
     * 注出接口
     */
    @JavascriptInterface
    public void logout(Object args, CompletionHandler handler) {
        LogUtil.e(TAG, "logout args = " + args.toString());
        // Logout is carried out by whoever subscribes to this event, and the page is answered at
        // once with no value.
        EventBus.getDefault().post(new OnPostLogoutEvent());
        handler.complete();
    }

    /**
     * 启动扫码
     *
     * @param args    args
     * @param handler 扫码结果完成以后需要返回的handler
     */
    @JavascriptInterface
    public void scan(Object args, CompletionHandler handler) {
        LogUtil.e(TAG, "scan args = " + args.toString());
        this.scanHandler = handler;
        // The scanner screen is opened by the subscriber, and nothing is sent to the page until
        // handlerResut runs.
        EventBus.getDefault().post(new OpenScannerActivityEvent());
    }

    /**
     * 关闭webview
     */
    @JavascriptInterface
    public void closeWebview(Object args, CompletionHandler handler) {
        LogUtil.e(TAG, "closeWebview args = " + args.toString());
        EventBus.getDefault().post(new CloseWebDSBridgeActivityEvent());
        handler.complete();
    }

    @Override
    protected void initNeedJsApiTypeList() {
        // Registers TYPE_SCAN so that JsApiManager routes scan results here.
        needJsApiTypeList.add(TYPE_SCAN);
    }

    @Override
    public void handlerResut(String type, Object resultData, int code) {
        String resultMsg = "";
        switch (type) {
            case TYPE_SCAN:
                // A code other than 0, 1 or 2 leaves resultMsg empty. new JSONObject then throws,
                // the error is only printed, and the page gets no reply.
                if (code == CODE_FAIL) {
                    resultMsg = "{\"code\": " + CODE_FAIL + ",\"message\":\"用户扫码失败\",\"data\": \"\"}";
                } else if (code == CODE_SUCCESS) {
                    // quote escapes the scanned text, so a value such as ab"c becomes "ab\"c" and
                    // the reply still parses.
                    resultMsg = "{\"code\": " + CODE_SUCCESS + ",\"message\":\"用户扫码成功\",\"data\": " + JSONObject.quote(resultData.toString()) + "}";
                } else if (code == CODE_CANCEL) {
                    resultMsg = "{\"code\": " + CODE_CANCEL + ",\"message\":\"用户取消扫码操作\",\"data\": \"\"}";
                }
                try {
                    scanHandler.complete(new JSONObject(resultMsg));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }
}
