/*
 * Sends one action string to the TwoFactorAuthenticationApi doAction method and ignores any reply.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

/**
 * 二次认证
 */
public class TwoFactorAuthenticationBiz extends BaseBiz {

    private static final String MODULE_NAME = "TwoFactorAuthenticationApi";

    public static void doAction(String action) throws BizFailure, ZYException {
        request(MODULE_NAME, "doAction", "action", action);
    }
}
