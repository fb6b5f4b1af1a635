/*
 * Opens UserInfoActivity for the user code carried in the parameter, then closes the scanner.
 */
package com.talnetec.ixvaren.ui.scan.handler.impl;

import android.content.Intent;

import com.talnetec.ixvaren.ui.my.UserInfoActivity;
import com.talnetec.ixvaren.ui.scan.handler.IQRCodeHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看某个用户信息的 二维码处理器
 */
public class BrowseProfileHandler implements IQRCodeHandler {
    /**
     * Expands to "ZY:TCH:BROWSE_PROFILE:", which must match the server's action string exactly.
     */
    public static final String ACTION_BROWSE_PROFILE = IQRCodeHandler.ACTION_PREFIX + "BROWSE_PROFILE:";

    @Override
    public void handleResult(IQRCodeHandler.Result result) {
        Intent intent = new Intent(result.getActivity(), UserInfoActivity.class);
        // The whole parameter is passed on as the user code, without any parsing.
        intent.putExtra("key_user_code", result.getParameter());
        result.getActivity().startActivity(intent);
        // Finishing the scanner means pressing back from the profile does not reopen the camera.
        result.getActivity().finish();
    }

    @Override
    public List<String> getNeedHandleActionList() {
        List<String> list = new ArrayList<>();
        list.add(ACTION_BROWSE_PROFILE);
        return list;
    }
}
