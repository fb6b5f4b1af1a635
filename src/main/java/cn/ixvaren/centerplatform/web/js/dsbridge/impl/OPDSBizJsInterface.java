/*
 * Registers under the bridge name biz, adding no methods or async actions.
 */
package cn.ixvaren.centerplatform.web.js.dsbridge.impl;

import cn.ixvaren.centerplatform.web.js.dsbridge.BaseOPDsJavascriptInterface;

/**
 * 业务相关的跟多返回
 */

public class OPDSBizJsInterface extends BaseOPDsJavascriptInterface {

    public OPDSBizJsInterface() {
        super("biz");
    }
}
