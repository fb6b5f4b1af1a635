/*
 * For one DWebView, keeps a map from each async action name to the interface that claimed it.
 * Native code reports an async result by action name, and the manager forwards it to that
 * interface.
 */
package cn.ixvaren.centerplatform.web.js.dsbridge;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import wendu.dsbridge.DWebView;

/**
 * dsbridge工具类，一个webview对应一个实例对象
 */

public class OPDSJsManager {

    protected Context context;
    protected DWebView webView;

    protected HashMap<String, BaseOPDsJavascriptInterface> actionDispatcher = new HashMap<>();

    public OPDSJsManager(Context context, DWebView webView){
        this.context = context;
        this.webView = webView;
    }

    /**
     * 加入前端js
     * @param bopdji
     */
    public void addDSJs(BaseOPDsJavascriptInterface bopdji){
        if (bopdji == null){
            return;
        }
        // Context and web view are injected before registration, so the interface already has them
        // when its first call arrives.
        bopdji.setContext(this.context);
        bopdji.setWebView(this.webView);
        webView.addJavascriptObject(bopdji, bopdji.getJsName());
        fillActionDispatcher(bopdji);
    }

    protected void fillActionDispatcher(BaseOPDsJavascriptInterface bopdji){
        if (bopdji == null){
            return;
        }

        List<String> asyncActionList = bopdji.getAsyncActionList();
        for (String actionName : asyncActionList) {
            // A name already claimed by an earlier interface is overwritten, so the last interface
            // added wins.
            actionDispatcher.put(actionName, bopdji);
        }
    }

    public void dispatchAsyncActionResult(String actionName, int status, Object data) {
        BaseOPDsJavascriptInterface bopdji = actionDispatcher.get(actionName);
        // Results for action names that no interface claimed are dropped without any error.
        if (bopdji != null) {
            bopdji.handleAsyncActionResult(actionName, status, data);
        }
    }
}
