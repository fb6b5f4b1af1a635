/*
 * Registers under the bridge name user, adding no methods or async actions.
 */
package cn.ixvaren.centerplatform.web.js.dsbridge.impl;

import cn.ixvaren.centerplatform.web.js.dsbridge.BaseOPDsJavascriptInterface;

/**
 * 用户相关的操作
 */

public class OPDSUserJsInterface extends BaseOPDsJavascriptInterface {

    public OPDSUserJsInterface() {
        super("user");
    }
}
