/*
 * Profile item for the instructor: its value is the current user's instructor name, and binding
 * opens ContactActivity in single-select instructor mode.
 */
package com.talnetec.ixvaren.model.terminal.profile.impl;

import android.content.Context;
import android.content.Intent;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.terminal.profile.BaseConfigItem;
import com.talnetec.ixvaren.ui.my.ContactActivity;

public class InstructorConfigItem extends BaseConfigItem {

	private static final long serialVersionUID = 1L;

	@Override
	public String getValue() {
		// Dereferences the current user directly, so a user must be set first.
		return App.getCurrentUser().getInstructorName();
	}

	@Override
	public void gotoBind(Context ctx) {
		Intent intent = new Intent(ctx, ContactActivity.class);
        // 1: instructor contact mode
        intent.putExtra("contact_mode", ContactActivity.SINGLE_SELECTED_FOR_INSTRUCTOR_MODE);
        ctx.startActivity(intent);
	}

}
