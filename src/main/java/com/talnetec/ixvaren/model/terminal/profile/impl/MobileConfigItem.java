/*
 * Profile item for the phone number: its value is the current user's phone number, and binding
 * opens BindMobileActivity.
 */
package com.talnetec.ixvaren.model.terminal.profile.impl;

import android.content.Context;
import android.content.Intent;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.terminal.profile.BaseConfigItem;
import com.talnetec.ixvaren.ui.init.BindMobileActivity;

public class MobileConfigItem extends BaseConfigItem {

	private static final long serialVersionUID = 1L;

	@Override
	public String getValue() {
		return App.getCurrentUser().getPhoneNumber();
	}
	
	@Override
	public String getPromptMsg(Context ctx) {
		// Uses a different string resource than the base prompt, still filled with the title.
		return ctx.getString(R.string.please_must_be, title);
	}

	@Override
	public void gotoBind(Context ctx) {
		ctx.startActivity(new Intent(ctx, BindMobileActivity.class));
	}

}
