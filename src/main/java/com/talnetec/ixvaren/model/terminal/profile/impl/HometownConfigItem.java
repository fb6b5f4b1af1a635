/*
 * Profile item for the hometown: its value joins the current user's province and optional city,
 * and binding opens ProvinceChooserActivity.
 */
package com.talnetec.ixvaren.model.terminal.profile.impl;

import android.content.Context;
import android.content.Intent;

import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.model.terminal.profile.BaseConfigItem;
import com.talnetec.ixvaren.ui.ProvinceChooserActivity;

public class HometownConfigItem extends BaseConfigItem {

	private static final long serialVersionUID = 1L;

	@Override
	public String getValue() {
		User u = App.getCurrentUser();

		// Without a province the value is null even if a city is set, so a required item fails
		// check.
		if (StringUtil.isEmpty(u.getProvince()))
			return null;

		// Province "A" with city "B" gives "A B"; with an empty city it gives just "A".
		return u.getProvince() + (StringUtil.isEmpty(u.getCity()) ? "" : " "+u.getCity());
	}

	@Override
	public void gotoBind(Context ctx) {
		ctx.startActivity(new Intent(ctx, ProvinceChooserActivity.class));
	}

}
