/*
 * Bridge object under the "biz" namespace. It offers echo calls for both call styles, reading and
 * refreshing user info, and two deferred operations: QR scan and photo selection. The deferred
 * calls only store the page's handler. The result arrives later through JsApiManager.handlerResult
 * with the matching type, and handlerResut here builds the reply and completes the stored handler.
 */
package com.talnetec.ixvaren.dsbridge;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.UserBiz;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.tencent.bugly.crashreport.CrashReport;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

public class JsUserApi extends BaseJsApi {
    public static final String TAG = "JsUserApi";
    //扫码
    private static final String TYPE_SCAN_QRCODE = "type_scam_qrcde";
    //选择照片
    private static final String TYPE_SELECT_PHOTOS = "type_select_photo";
    private CompletionHandler scanQRCodeHandler;
    private CompletionHandler selecrPhotosHandler;

    public JsUserApi(Context context, JsApiManager jsApiManager) {
        super(context, jsApiManager);
    }

    /**
     * 异步方式调用
     */
    @JavascriptInterface
    public void asyn(Object args, CompletionHandler handler) {
        // Sends the page's own arguments back through the handler.
        handler.complete(args);//正常完成
    }

    /**
     * 扫码接口
     */
    @JavascriptInterface
    public void scanQRCode(Object args, CompletionHandler handler) {
        // No reply is sent here; the page waits until handlerResut runs for TYPE_SCAN_QRCODE. A
        // later call replaces the stored handler.
        this.scanQRCodeHandler = handler;
    }

    /**
     * 启动选择照片
     *
     * @param handler 用户选择照片完成后，需要通过该接口回传信息到web端
     */
    @JavascriptInterface
    public void getUserSelectPhotos(Object args, CompletionHandler handler) {

        // Follows the same deferred pattern and is completed by handlerResut for
        // TYPE_SELECT_PHOTOS.
        this.selecrPhotosHandler = handler;
    }

    /**
     * 获取用户信息
     */
    @JavascriptInterface
    public void getUserInfo(Object args, CompletionHandler handler) throws JSONException {
        Log.e(TAG, "getUserInfo args = " + args.toString());
        String returnMsg = null;
        // With no signed-in user, the page gets code 0 with empty data instead of an exception.
        if (App.getCurrentUser() != null) {
            // The user's JSON becomes the data field as it is. If that text is not valid JSON, the
            // JSONException from new JSONObject below is thrown to the bridge.
            String userInfo = App.getCurrentUser().toJsonString();
            returnMsg = buildResultMsg(CODE_SUCCESS, "操作成功", userInfo);
        } else {
            returnMsg = buildResultMsg(CODE_FAIL, "操作失败", "\"\"");
        }
        Log.e(TAG, "returnMsg = " + returnMsg);

        handler.complete(new JSONObject(returnMsg));
    }

    @JavascriptInterface
    public void refreshUserInfo(Object args, CompletionHandler handler) {
        Log.e(TAG, "refreshUserInfo args = " + args.toString());
        new JsBaseDataAsynTask(handler) {
            String resultMsg;

            @Override
            public void onExcute() throws ZYException, BizFailure {
                // Fetches the user again with the cached token and caches the result. An exception
                // thrown here reaches excute, which replies with its message.
                App.cacheAuthInfo(UserBiz.getUserInfo(AppLocalCache.getToken()), true);
                // The refreshed user is not returned; getUserInfo reads it afterwards.
                resultMsg = BaseJsApi.buildResultMsg(CODE_SUCCESS, "操作成功", "\"\"");
                try {
                    handler.complete(new JSONObject(resultMsg));
                } catch (JSONException e) {
                    CrashReport.postCatchedException(e);
                    throw new ZYException(App.getAppContext().getString(R.string.opreation_failure));
                }
            }
        }.excute();

    }


    @Override
    protected void initNeedJsApiTypeList() {
        // Both types point to this object in JsApiManager, so results for either one are sent
        // here.
        needJsApiTypeList.add(TYPE_SCAN_QRCODE);
        needJsApiTypeList.add(TYPE_SELECT_PHOTOS);
    }

    @Override
    public void handlerResut(String type, Object resultData, int code) {
        String resultMsg = "";
        //code=0,失败；code=2,已取消;code=1,成功
        switch (type) {
            case TYPE_SCAN_QRCODE:
                // As in JsRuntimeApi, a code other than 0, 1 or 2 leaves resultMsg empty, so
                // parsing fails and the page gets no reply.
                if (code == CODE_FAIL) {
                    resultMsg = "{\"code\": " + CODE_FAIL + ",\"message\":\"用户扫码失败\",\"data\": \"\"}";
                } else if (code == CODE_SUCCESS) {
                    //此部分是模拟测试的数据
                    resultMsg = "{\"code\": " + CODE_SUCCESS + ",\"message\":\"用户扫码成功，二维码为：1111111\",\"data\": \"\"}";
                } else if (code == CODE_CANCEL) {
                    resultMsg = "{\"code\": " + CODE_CANCEL + ",\"message\":\"用户取消扫码操作\",\"data\": \"\"}";
                }
                try {
                    scanQRCodeHandler.complete(new JSONObject(resultMsg));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case TYPE_SELECT_PHOTOS:
                // The same three-way choice for photo selection, completing the handler that
                // getUserSelectPhotos stored.
                if (code == CODE_FAIL) {
                    resultMsg = "{\"code\": " + CODE_FAIL + ",\"message\":\"用户选择图片失败\",\"data\": \"\"}";
                } else if (code == CODE_SUCCESS) {
                    //此部分是模拟测试的数据
                    resultMsg = "{\"code\": " + CODE_SUCCESS + ",\"message\":\"用户选择图片成功\",\"data\": \"\"}";
                } else if (code == CODE_CANCEL) {
                    resultMsg = "{\"code\": " + CODE_CANCEL + ",\"message\":\"用户取消选择图片操作\",\"data\": \"\"}";
                }
                try {
                    selecrPhotosHandler.complete(new JSONObject(resultMsg));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 同步方式调用
     */
    @JavascriptInterface
    public Object syn(Object args) throws JSONException {
        // Synchronous call: the value is returned straight to the page script rather than through
        // a handler.
        return args;
    }


}
