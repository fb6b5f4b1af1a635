/*
 * Reads payment details from a comma-separated parameter, opens PayActivity with them as a
 * PayInfo, and closes the scanner in every case.
 */
package com.talnetec.ixvaren.ui.scan.handler.impl;

import android.content.Intent;

import com.talnetec.ixvaren.ui.my.wallet.PayActivity;
import com.talnetec.ixvaren.ui.my.wallet.model.PayInfo;
import com.talnetec.ixvaren.ui.scan.handler.IQRCodeHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 易支付 的二维码处理器
 */
public class ImmuPayHandler implements IQRCodeHandler {
    public static final String ACTION_PAY = IQRCodeHandler.ACTION_PREFIX + "IMMU:PAY:";

    @Override
    public void handleResult(IQRCodeHandler.Result result) {
		// For example, "a,b,c,d,e" gives five fields; only the first four go into PayInfo, in
		// order, and the rest are ignored.
		String[] details = result.getParameter().split(",");

		// String.split never returns null, so the length check is the real guard. With fewer than
		// four fields, no payment screen opens.
		if (details != null && details.length >= 4) {
			PayInfo payInfo = new PayInfo(details[0], details[1], details[2],
                    details[3]);
			Intent intent = new Intent(result.getActivity(), PayActivity.class);
			intent.putExtra("pay_info", payInfo);
			result.getActivity().startActivity(intent);
		}
        // Runs whether or not the payment screen was started.
        result.getActivity().finish();
    }

    @Override
    public List<String> getNeedHandleActionList() {
        List<String> list = new ArrayList<>();
        list.add(ACTION_PAY);
        return list;
    }
}
