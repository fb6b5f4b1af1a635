/*
 * Base for objects exposed to JavaScript through a DWebView. It holds the name the object is
 * registered under, plus the context and web view supplied at registration. Equality and hash
 * depend only on that name and the exact class.
 */
package cn.ixvaren.centerplatform.web.js.common;

import android.content.Context;

import java.io.Serializable;
import java.util.Objects;

import wendu.dsbridge.DWebView;

public class BaseOPJavascriptInterface implements Serializable {

    protected String jsName;
    protected String logTag;

    protected Context context;
    protected DWebView webView;

    public BaseOPJavascriptInterface() {
    }

    /**
     * The log tag is built from the name once, here. The no-arg constructor leaves both null, and
     * a later setJsName does not update the tag.
     */
    public BaseOPJavascriptInterface(String jsName) {
        this.jsName = jsName;
        this.logTag = "open_platform_web OP_JS_" + jsName;
    }

    public String getJsName() {
        return jsName;
    }

    public void setJsName(String jsName) {
        this.jsName = jsName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BaseOPJavascriptInterface bopji = (BaseOPJavascriptInterface) o;
        return Objects.equals(jsName, bopji.jsName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(jsName);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setWebView(DWebView webView) {
        this.webView = webView;
    }
}
