/*
 * Keys and request codes used to pass bridge data between activities through intents.
 */
package com.talnetec.ixvaren.dsbridge;

public class JsConf {

    public static final String INTENT_JS_TYPE = "js_type";
    public static final String INTENT_JS_CODE = "js_code";
    //请求时申请的请求码
    public static final int START_FOR_RESULR_REQUIRE_CODE = 998;
    //接收启动Activity回调的返回值
    public static final int START_FOR_RESULR_RESPONSE_CODE = 998 - 1996;

    //存储JsContent到intent中的key
    public static final String INTENT_JS_CONTENT = "js_content";
}
