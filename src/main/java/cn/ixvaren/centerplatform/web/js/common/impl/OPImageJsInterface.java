/*
 * Registers under the JavaScript name onPageEventListener and adds nothing beyond what the base
 * interface provides.
 */
package cn.ixvaren.centerplatform.web.js.common.impl;

import cn.ixvaren.centerplatform.web.js.common.BaseOPJavascriptInterface;

public class OPImageJsInterface extends BaseOPJavascriptInterface {

    public static final String JS_NAME = "onPageEventListener";

    public OPImageJsInterface() {
        super(JS_NAME);
    }
}
