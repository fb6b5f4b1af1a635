/*
 * Handles two freshman actions by passing the raw parameter as "key_string" to a different
 * activity for each, then closing the scanner. The confirm action opens
 * FreshmanNodeHandleActivity, and the self-help node action opens
 * FreshmanSelfHelpNodeInfoActivity.
 */
package com.talnetec.ixvaren.ui.scan.handler.impl;

import android.content.Intent;

import com.talnetec.ixvaren.ui.home.app.freshman.FreshmanNodeHandleActivity;
import com.talnetec.ixvaren.ui.home.app.freshman.FreshmanSelfHelpNodeInfoActivity;
import com.talnetec.ixvaren.ui.scan.handler.IQRCodeHandler;

import java.util.ArrayList;
import java.util.List;

public class FreshmanHandler implements IQRCodeHandler {
	/**
	 * Expands to "ZY:TCH:FRESHMAN:SELF:HELP:NODE:". Both constants are private, so they are
	 * matched only through the list this class returns.
	 */
	private static final String ACTION_FRESHMAN_SELF_HELP_NODE = IQRCodeHandler.ACTION_PREFIX + "FRESHMAN:SELF:HELP:NODE:";
    private static final String ACTION_FRESHMAN_CONFIRM = IQRCodeHandler.ACTION_PREFIX + "FRESHMAN:CONFIRM:";

	@Override
	public void handleResult(Result result) {
		String action = result.getAction();
		
		// Compares with exact equality, so only the two registered strings open a screen.
		if (ACTION_FRESHMAN_CONFIRM.equals(action)) { // 处理新生点名
			Intent intent = new Intent(result.getActivity(), FreshmanNodeHandleActivity.class);
			intent.putExtra("key_string", result.getParameter());
			result.getActivity().startActivity(intent);
			result.getActivity().finish();
		} else if (ACTION_FRESHMAN_SELF_HELP_NODE.equals(action)) { // 处理新生自助报到
			Intent intent = new Intent(result.getActivity(), FreshmanSelfHelpNodeInfoActivity.class);
			intent.putExtra("key_string", result.getParameter());
			result.getActivity().startActivity(intent);
			result.getActivity().finish();
		}
	}

	@Override
	public List<String> getNeedHandleActionList() {
		List<String> list = new ArrayList<String>();
		list.add(ACTION_FRESHMAN_CONFIRM);
		list.add(ACTION_FRESHMAN_SELF_HELP_NODE);
		return list;
	}
}
