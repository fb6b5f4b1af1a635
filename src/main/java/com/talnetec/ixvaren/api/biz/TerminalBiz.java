/*
 * Fetches terminal and advertising configuration from the TerminalApi module and returns each
 * reply as raw JSON text, leaving parsing to the caller.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.JsonElement;

/**
 * 终端（兑换机）的配置
 * 
 * <p/>
 * 终端还有一些其他的接口，需要accessToken即可有权进行操作，
 * 但为了目前的结构清晰，所以使用了单独的一个接口管理这些配置方法
 */
public class TerminalBiz extends BaseBiz {
    /**
     * 模块名。
     */
    public static final String MODULE_NAME = "TerminalApi";


    /**
     * 获取终端配置
     *
     * <p/>
     * 对于兑换机，获取终端配置时，需要带上accessToken参数
     *
     * @param accessToken
     * @return
     */
    public static String getTerminalConfig(String accessToken) throws BizFailure, ZYException {
        // Unlike getADConfig, this uses the longer request overload and passes the token itself as
        // the access_token parameter.
        JsonElement jsonEle = request(null, false, MODULE_NAME, "getTerminalConfig", null, "access_token", accessToken);

        // toString gives the JSON form, so a string reply keeps its quotes and an object comes
        // back as full JSON text.
        return jsonEle.toString();
    }

    public static String getADConfig() throws BizFailure, ZYException {
        JsonElement jsonEle = request(MODULE_NAME, "getADConfig");

        return jsonEle.toString();
    }

}
