/*
 * Fills each list row of the shared user-info adapter with a group's logo and name. The base class
 * supplies the list, the context and the view holder, and calls setView for each position.
 */
package com.talnetec.ixvaren.ui.my;

import android.content.Context;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Group;

import java.util.List;

public class UserGroupAdapter extends UserInfoContentAdapter {

	public UserGroupAdapter(Context context, List<BaseModel> listData) {
		super(context, listData);
	}

	@Override
	protected void setView(ViewHolder vh, int position) {
		// Every element must be a Group; any other BaseModel type at this position throws
		// ClassCastException.
		Group group = (Group) listData.get(position);
		LoadImageUtil.loadImage(
				context,
				group.getLogo(),
				R.drawable.default_group_logo,
				R.drawable.default_group_logo,
				vh.ivIcon);
		vh.tvName.setText(group.getName());
	}
}
