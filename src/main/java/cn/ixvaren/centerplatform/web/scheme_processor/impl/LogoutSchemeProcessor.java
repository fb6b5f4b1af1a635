/*
 * Handles the logout scheme by notifying the configured auth-invalid callback and then finishing
 * the calling activity.
 */
package cn.ixvaren.centerplatform.web.scheme_processor.impl;

import android.app.Activity;
import android.content.Context;

import cn.ixvaren.centerplatform.config.OPConfig;
import cn.ixvaren.centerplatform.web.scheme_processor.OPSchemeProcessor;

import wendu.dsbridge.DWebView;

/**
 * 注销
 */
public class LogoutSchemeProcessor implements OPSchemeProcessor {

    @Override
    public boolean isMatching(Context context, String action) {
        return action.startsWith(OPScheme.LOGOUT);
    }

    @Override
    public void processScheme(Context context, String action, DWebView webView) {
        //调用授权失效回调
        OPConfig.getInstance().getOpAuthInvalidCallback().onAuthInvalid(null);
        // 关闭调用方页面
        ((Activity)context).finish();
    }
}
