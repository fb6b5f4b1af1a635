/*
 * Reports one app access to StatisticApi under the given company's app-id.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

/**
 * 统计相关
 */
public class StatisticBiz extends BaseBiz {

    private static final String MODULE_NAME = "StatisticApi";

    /**
     * 记录app访问
     */
    public static void logAccess(String companyId)
            throws BizFailure, ZYException {
        // No parameters go out besides the buildeHeader value, and the reply is ignored.
        request(MODULE_NAME, "logAccess", buildeHeader("app-id", companyId));
    }

}
