/*
 * Builds the two bridge objects and registers them on a DWebView. It then maps each result type
 * they declare to its owner, so a later result can be sent to the right object. It also holds the
 * config-check flag that both objects share.
 */
package com.talnetec.ixvaren.dsbridge;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wendu.dsbridge.DWebView;

public class JsApiManager {
    private boolean ConfigStatus = false;

    private BaseJsApi jsUserApi;
    private BaseJsApi jsConfigApi;
    /**
     * 类型和bean的对应关系，用于获取返回消息后类型的匹配JavascriptInterface
     * key：各种方法类型的类型
     * value：该类型对应的支持的方法的对象
     */
    private Map<String, BaseJsApi> typeMap;

    public JsApiManager(Context context, DWebView webView) {
        this.typeMap = new HashMap<>();

        //注册JS方法
        //初始化基础的js方法,并且添加到webview里面
        jsConfigApi = new JsRuntimeApi(context, this);
        // Registered under the "runtime" namespace, so page script calls these methods as
        // runtime.<name>.
        webView.addJavascriptObject(jsConfigApi, "runtime");
        List<String> configTypes = jsConfigApi.getNeedJsApiTypeList();
        for (String type : configTypes) {
            // User types are added after these, so if both lists held the same type, put would
            // overwrite it and the user object would win.
            typeMap.put(type, jsConfigApi);
        }

        //初始化用户扩展的js方法,并且添加到webview里面
        jsUserApi = new JsUserApi(context, this);
        // Registered under the "biz" namespace, so page script calls these methods as biz.<name>.
        webView.addJavascriptObject(jsUserApi, "biz");
        List<String> userTypes = jsUserApi.getNeedJsApiTypeList();
        for (String type : userTypes) {
            typeMap.put(type, jsUserApi);
        }
    }

    /**
     * 结果处理
     *
     * @param type   返回结果的处理类型
     * @param data   返回的数据
     * @param resuCode 处理的结果状态
     */
    public void handlerResult(String type, Object data, int resuCode) {
        // A type that no object declared is dropped, and no reply is sent.
        if (typeMap.containsKey(type)) {
            typeMap.get(type).handlerResut(type, data, resuCode);
        }
    }

    public boolean isConfigStatus() {
        return ConfigStatus;
    }

    public void setConfigStatus(boolean configStatus) {
        ConfigStatus = configStatus;
    }
}
