/*
 * Registers bridge objects on one DWebView, first giving each the manager's context and web view
 * so the object can use them when JavaScript calls in.
 */
package cn.ixvaren.centerplatform.web.js.common;

import android.content.Context;

import wendu.dsbridge.DWebView;

/**
 * JS Manager Response Add JS
 */

public class OPJsManager {

    private Context context;
    private DWebView webView;

    public OPJsManager(Context context, DWebView webView) {
        this.context = context;
        this.webView = webView;
    }

    /**
     * A null object is ignored; otherwise the object is registered under the name getJsName
     * returns.
     */
    public void addSCJs(BaseOPJavascriptInterface bopji) {
        if (null == bopji) return;

        bopji.setContext(context);
        bopji.setWebView(webView);

        webView.addJavascriptInterface(bopji, bopji.getJsName());
    }

}
