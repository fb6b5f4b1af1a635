package cn.ixvaren.centerplatform.web.scheme_processor;

import android.content.Context;

import wendu.dsbridge.DWebView;

/**
 * 浏览器Scheme动作的处理器接口
 */
public interface OPSchemeProcessor {

    /**
     * 判断该Scheme Action是否是这个类所负责处理的
     * @param context 上下文，通常是BaseOPActivity
     * @param action  scheme所指定的动作
     * @return        若返回true，则会调用processScheme方法
     */
    boolean isMatching(Context context, String action);

    /**
     * 处理该Scheme Action
     * @param context 上下文active
     * @param action  scheme所指定的动作
     * @param webView webView
     */
    void processScheme(Context context, String action, DWebView webView);

}
