/*
 * Sends both self-registration actions, sticker and scan, to the same web page opening, using the
 * parameter as the address.
 */
package com.talnetec.ixvaren.ui.scan.handler.impl;

import com.talnetec.ixvaren.ui.scan.handler.IQRCodeHandler;
import com.talnetec.ixvaren.ui.web.SCWebUtil;

import java.util.ArrayList;
import java.util.List;

public class ImmuFreshmanHandler implements IQRCodeHandler{
	/* 自助注册（二维码贴纸类型） */
	private static final String ACTION_FRESHMAN_REGISTER_STICKER = IQRCodeHandler.ACTION_PREFIX + "FRESHMAN:REGISTER:STICKER:";
	/* 自助注册（扫描二维码类型） */
	private static final String ACTION_FRESHMAN_REGISTER_SCAN = IQRCodeHandler.ACTION_PREFIX + "FRESHMAN:REGISTER:SCAN:";

	@Override
	public void handleResult(Result result) {
		// Unlike OpenWebHandler, this does not finish the scanner, so it stays below the web page.
		SCWebUtil.openWeb(result.getActivity(), result.getParameter(), null);
	}

	@Override
	public List<String> getNeedHandleActionList() {
		List<String> list = new ArrayList<String>();
		list.add(ACTION_FRESHMAN_REGISTER_STICKER);
		list.add(ACTION_FRESHMAN_REGISTER_SCAN);
		return list;
	}
}
