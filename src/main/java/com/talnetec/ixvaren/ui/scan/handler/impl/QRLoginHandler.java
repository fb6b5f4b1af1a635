/*
 * Parses a "uuid,lang" parameter for a portal login code and opens ConfirmLoginActivity with the
 * two values as "key_string" and "key_string2", then closes the scanner.
 */
package com.talnetec.ixvaren.ui.scan.handler.impl;

import android.content.Intent;

import com.talnetec.ixvaren.ui.ConfirmLoginActivity;
import com.talnetec.ixvaren.ui.scan.handler.IQRCodeHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 这里只处理PC版登录信息中心的情况
 */
public class QRLoginHandler implements IQRCodeHandler {
    /**
     * Expands to "ZY:TCH:PORTAL:QRLOGIN:", which is kept distinct from the live PC device action
     * "ZY:TCH:QRLOGIN:".
     */
    private static final String ACTION_PORTAL_QRLOGIN = IQRCodeHandler.ACTION_PREFIX + "PORTAL:QRLOGIN:";

    @Override
    public void handleResult(Result result) {
        // For example, "u1,zh" gives uuid "u1" and lang "zh". A parameter without a comma yields
        // one field, so nothing happens and the scanner stays open.
        String[] data = result.getParameter().split(",");
        if (data != null && data.length >= 2) {
            String uuid = data[0];
            String lang = data[1];
            Intent intent = new Intent(result.getActivity(), ConfirmLoginActivity.class);
            intent.putExtra("key_string", uuid);
            intent.putExtra("key_string2", lang);
            result.getActivity().startActivity(intent);
            result.getActivity().finish();
        }
    }

    @Override
    public List<String> getNeedHandleActionList() {
        List<String> list = new ArrayList<>();
        list.add(ACTION_PORTAL_QRLOGIN);
        return list;
    }
}
