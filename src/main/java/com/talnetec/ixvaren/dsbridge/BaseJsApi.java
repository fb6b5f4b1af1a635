/*
 * Base for objects exposed to a DSBridge web view. Each subclass lists the result types it can
 * finish, and JsApiManager uses those lists to route results from native screens back to the right
 * object. The config-check status is stored in the manager, so every subclass sees the same value
 * through getConfigResultStatus and setConfigResultStatus. buildResultMsg builds the
 * code/message/data reply that each bridge method sends to the page.
 */
package com.talnetec.ixvaren.dsbridge;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseJsApi {

    public static final int CODE_FAIL = 0;
    public static final int CODE_SUCCESS = 1;
    public static final int CODE_CANCEL = 2;
    protected Context context;
    protected JsApiManager jsApiManager;
    //支持的jsApi类型列表
    protected List<String> needJsApiTypeList;

    /**
     * @param jsApiManager 管理各个JS接口对象的管理器
     */
    public BaseJsApi(Context context, JsApiManager jsApiManager) {
        this.context = context;
        this.jsApiManager = jsApiManager;
        // The list must exist before initNeedJsApiTypeList runs, because subclasses add to it.
        needJsApiTypeList = new ArrayList<>();
        // This runs before the subclass constructor body, so implementations may use only static
        // values, not subclass instance fields.
        initNeedJsApiTypeList();
    }

    /**
     * 获取配置验证结果
     */
    protected boolean getConfigResultStatus() {
        return jsApiManager.isConfigStatus();
    }

    /**
     * 设置配置验证结果
     */
    protected void setConfigResultStatus(boolean status) {
        jsApiManager.setConfigStatus(status);
    }

    public JsApiManager getJsApiManager() {
        return jsApiManager;
    }

    public void setJsApiManager(JsApiManager jsApiManager) {
        this.jsApiManager = jsApiManager;
    }

    public List<String> getNeedJsApiTypeList() {
        return needJsApiTypeList;
    }

    public void setNeedJsApiTypeList(List<String> needJsApiTypeList) {
        this.needJsApiTypeList = needJsApiTypeList;
    }

    /**
     * 配置验证的结果信息
     */
    protected String configResult;

    public String getConfigResult() {
        return configResult;
    }

    public void setConfigResult(String configResult) {
        this.configResult = configResult;
    }

    /**
     * 封装用于前端处理的结果数据
     *
     * @param code    状态码
     * @param message 说明
     * @param data    数据
     * @return JSON格式的结果，例如：{"code": 0,//0代表失败,1代表成功 "message":"提示信息","data": {}}
     */
    public static String buildResultMsg(int code, String message, Object data) {
        // The parts are joined without escaping, so data must already be JSON text and message
        // must hold no quotes or backslashes. Example: code 1, message "ok" and data "\"\"" give
        // {"code": 1,"message":"ok","data": ""}.
        return "{\"code\": " + code + ",\"message\":\"" + message + "\",\"data\": " + data + "}";
    }

    /**
     * 初始化需要处理类型的列表
     */
    protected abstract void initNeedJsApiTypeList();

    /**
     * 返回结果
     *
     * @param type       处理类型
     * @param resultData 调用工具类返回的结果数据
     * @param code       处理的结果状态
     */
    public abstract void handlerResut(String type, Object resultData, int code);
}
