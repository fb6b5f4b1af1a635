/*
 * Appends the current user's code, a timestamp and an MD5-based signature to a URL as query
 * parameters.
 */
package com.talnetec.ixvaren.util;

import cn.ixvaren.java.utils.MD5Util;

import com.talnetec.ixvaren.App;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 党建云答题
 */
public class DangJianUtils {

    /**
     *
     * @param url
     * 参数解释
     * code 固定为当前用户的code
     * time  当前时间的 年月日时分秒 例如20151209162122  格式 yyyyMMddHHmmss
     * secret 密钥 md5(md5(code+time+密钥串)大写)大写 .
     *
     * @return
     */
    public static String processUrl(String url) {
        // A logged-in user is required; if App.getCurrentUser() returns null, getCode throws
        // NullPointerException.
        String code = App.getCurrentUser().getCode();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        // The time string is formatted in the device's default time zone.
        Date date = new Date(System.currentTimeMillis());

        String time=sdf.format(date);
        String secret = MD5Util.md5(MD5Util.MD5(code+time+"YOUR_SECRET").toUpperCase()).toUpperCase();

        // The separator depends on existing parameters: "page" becomes "page?code=…" while
        // "page?a=1" becomes "page?a=1&code=…".
        return url + (url.contains("?")?"&code=":"?code=") + code + "&time="+time + "&secret="+secret;
    }
}
