/*
 * Opens the scanned parameter as a web page, then closes the scanner.
 */
package com.talnetec.ixvaren.ui.scan.handler.impl;

import com.talnetec.ixvaren.ui.scan.handler.IQRCodeHandler;
import com.talnetec.ixvaren.ui.web.SCWebUtil;

import java.util.ArrayList;
import java.util.List;

/** 使用一个web页面打开链接的 的二维码处理器 */
public class OpenWebHandler implements IQRCodeHandler {
    public static final String ACTION_OPEN_URL = IQRCodeHandler.ACTION_PREFIX + "OPEN_URL:";

    @Override
    public void handleResult(IQRCodeHandler.Result result) {
        // The parameter is passed as the address without being checked, and null is passed as the
        // third argument.
        SCWebUtil.openWeb(result.getActivity(), result.getParameter(), null);
        result.getActivity().finish();
    }

    @Override
    public List<String> getNeedHandleActionList() {
        List<String> list = new ArrayList<>();
        list.add(ACTION_OPEN_URL);
        return list;
    }
}
