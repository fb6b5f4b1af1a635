/*
 * Asks the ScanCodeApi process action to resolve a scanned code and returns the reply object as a
 * map of its keys and values.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.HashMap;

public class ScanCodeBiz extends BaseBiz {
    private static final String MODULE_NAME = "ScanCodeApi";

    /**
     * 获取二维码里面的内容
     */
    public static HashMap<String, String> process(String code) throws BizFailure, ZYException {
        // The scanned text goes out unchanged as the code parameter.
        JsonElement json = request(MODULE_NAME, "process", "code", code);
        return new GsonBuilder().create().fromJson(json,HashMap.class);
    }

}
