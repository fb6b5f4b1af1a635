package com.talnetec.ixvaren.ui.web.js;

import cn.ixvaren.centerplatform.web.js.common.impl.OPNativePageJsInterface;

/**
 * 网页中的js调用
 */
public class NativePageJs extends OPNativePageJsInterface {

}
