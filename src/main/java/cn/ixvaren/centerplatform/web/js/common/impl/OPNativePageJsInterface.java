/*
 * Exposes one method to page JavaScript under the name nativePageListener, which lets the page
 * hide the hosting activity's native top bar.
 */
package cn.ixvaren.centerplatform.web.js.common.impl;

import android.webkit.JavascriptInterface;

import cn.ixvaren.centerplatform.activity.BaseOPActivity;
import cn.ixvaren.centerplatform.web.js.common.BaseOPJavascriptInterface;

/**
 * h5回调用于将 op 的顶部导航栏隐藏的
 */

public class OPNativePageJsInterface extends BaseOPJavascriptInterface {

    public static final String JS_NAME = "nativePageListener";

    public OPNativePageJsInterface() {
        super(JS_NAME);
    }

    /**
     * 隐藏原生的顶部导航栏
     */
    @JavascriptInterface
    public void hideNativeHeaderView(){
        // Does nothing when the context is not a BaseOPActivity, so calls made from any other host
        // are ignored.
        if (this.context instanceof BaseOPActivity){
            ((BaseOPActivity) this.context).hideHeaderView();
        }
    }
}
