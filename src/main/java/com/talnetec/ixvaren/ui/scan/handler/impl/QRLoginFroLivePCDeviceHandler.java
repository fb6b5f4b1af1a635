/*
 * Parses a "uuid,lang" parameter and opens ConfirmLoginLivePCDeviceActivity with the two values,
 * then closes the scanner.
 */
package com.talnetec.ixvaren.ui.scan.handler.impl;

import android.content.Intent;

import com.talnetec.ixvaren.ui.home.app.live.ConfirmLoginLivePCDeviceActivity;
import com.talnetec.ixvaren.ui.scan.handler.IQRCodeHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录直播PC端 的二维码处理器
 */
public class QRLoginFroLivePCDeviceHandler implements IQRCodeHandler {
	/**
	 * Expands to "ZY:TCH:QRLOGIN:". Map lookup is exact, so this action never matches
	 * QRLoginHandler's "ZY:TCH:PORTAL:QRLOGIN:".
	 */
	private static final String QRLOGIN_FOR_LIVE_PC_DEVICE = IQRCodeHandler.ACTION_PREFIX + "QRLOGIN:";

	@Override
	public void handleResult(Result result) {
		// For example, "abc,en" gives uuid "abc" and lang "en", and extra fields are ignored. With
		// fewer than two fields, nothing opens and the scanner stays open.
		String[] data = result.getParameter().split(",");
		if (data != null && data.length >= 2) {
			String uuid = data[0];
			String lang = data[1];
			Intent intent = new Intent(result.getActivity(),
					ConfirmLoginLivePCDeviceActivity.class);
			intent.putExtra("key_string", uuid);
			intent.putExtra("key_string2", lang);
			result.getActivity().startActivity(intent);
			result.getActivity().finish();
		}
	}

	@Override
	public List<String> getNeedHandleActionList() {
		List<String> list = new ArrayList<String>();
		list.add(QRLOGIN_FOR_LIVE_PC_DEVICE);
		return list;
	}
}
