/*
 * Fallback item for tags this build does not handle.
 */
package com.talnetec.ixvaren.model.terminal.profile.impl;

import android.content.Context;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.terminal.profile.BaseConfigItem;

public class UnKnownConfigItem extends BaseConfigItem {

	private static final long serialVersionUID = 1L;

	@Override
	public void gotoBind(Context ctx) {
		// Passes a message naming the app to App.Logger.t instead of opening any screen.
		App.Logger.t(ctx, ctx.getString(R.string.currunt_version_not_ok_please_update, ctx.getString(R.string.app_name)));
	}

	@Override
	public String getValue() {
		// A fixed non-empty value means check always passes, so an unknown item never blocks the
		// user.
		return "当前版本不支持";
	}

}
