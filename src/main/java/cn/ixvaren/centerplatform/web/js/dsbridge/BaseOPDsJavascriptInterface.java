/*
 * Base for objects exposed to a DWebView through dsbridge. Each one carries the JavaScript name it
 * is registered under, the context and web view that its manager sets, and the async action names
 * it answers. Subclasses fill that list in initAsyncActionList and receive results through
 * handleAsyncActionResult.
 */
package cn.ixvaren.centerplatform.web.js.dsbridge;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import wendu.dsbridge.DWebView;

/**
 * dsbridge库下与js交互的父类
 */

public class BaseOPDsJavascriptInterface {

    protected String jsName; //注册到js中的对象名
    protected List<String> asyncActionList = new ArrayList<>();
    protected String logTag;
    protected Context context;
    protected DWebView webView;

    public BaseOPDsJavascriptInterface(){

    }

    public BaseOPDsJavascriptInterface(String jsName){
        this.jsName = jsName;
        this.logTag = "open_platform_web DS_JS_" + jsName;
        // Runs after the field initialiser has created asyncActionList, so a subclass override can
        // append to it. The no-argument constructor skips this call and leaves jsName and logTag
        // null.
        initAsyncActionList();
    }

    public String getJsName() {
        return jsName;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setWebView(DWebView webView) {
        this.webView = webView;
    }

    public List<String> getAsyncActionList() {
        return asyncActionList;
    }

    //初始化属于自己的异步action列表
    protected void initAsyncActionList(){

    }

    //对异步操作结果的处理
    public void handleAsyncActionResult(String actionName, int status, Object data){

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BaseOPDsJavascriptInterface bopdji = (BaseOPDsJavascriptInterface) o;
        // Two interfaces are equal only when they have the same class and the same jsName, which
        // matches hashCode below.
        return Objects.equals(jsName, bopdji.jsName);
    }

    @Override
    public int hashCode() {

        return Objects.hash(jsName);
    }
}
