/*
 * Profile item for the head teacher: its value is the current user's head teacher name, and
 * binding opens ContactActivity in single-select head teacher mode.
 */
package com.talnetec.ixvaren.model.terminal.profile.impl;

import android.content.Context;
import android.content.Intent;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.terminal.profile.BaseConfigItem;
import com.talnetec.ixvaren.ui.my.ContactActivity;

public class HeaderTeacherConfigItem extends BaseConfigItem {

	private static final long serialVersionUID = 1L;

	@Override
	public String getValue() {
		// Dereferences the current user directly, so a user must be set before check or getValue
		// runs.
		return App.getCurrentUser().getHeadTeacherName();
	}

	@Override
	public void gotoBind(Context ctx) {
		Intent intent = new Intent(ctx, ContactActivity.class);
        // 2: head teacher contact mode
        intent.putExtra("contact_mode", ContactActivity.SINGLE_SELECTED_FOR_HEAD_TEACHER_MODE);
        ctx.startActivity(intent);
	}

}
