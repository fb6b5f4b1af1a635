/*
 * Binds the User rows of a live room's student list to recycled item views and opens a user's
 * profile on tap. getView inflates the row layout only when no view is recycled and caches its
 * child views in a ViewHolder under one tag key. On each bind it stores the row's User under a
 * second tag key, which the shared click listener reads back.
 */
package com.talnetec.ixvaren.ui.home.app.live.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.util.CommonOperation;

import java.util.List;

public class StudentAdapter extends ZYAdapter
{
	/**
	 * One listener serves every row. It finds the tapped user from the User that getView stored on
	 * the row view, so that tag has to be set before the listener is attached.
	 */
	private View.OnClickListener clickLis = new View.OnClickListener(){

		@Override
		public void onClick(View v)
		{
			User user = (User) v.getTag(R.string.convertview_clicklistener_tag);
			CommonOperation.showUserInfo(user.getId(), context);
		}

	};
	
	public StudentAdapter(List<BaseModel> data, Context c)
	{
		super(data, c);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder vh;
		if (convertView == null)
		{
			vh = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_live_room_student_list, null);
			vh.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			vh.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			vh.ivSex = (ImageView) convertView.findViewById(R.id.iv_sex);
			convertView.setTag(R.string.convertview_viewholder_tag, vh);
		}
		else
		{
			vh = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
		}
		
		User student = (User) baseModelList.get(position);
		
		vh.tvName.setText(student.getUserName());
		// A sex value of 0 shows the female icon; any other value, such as 1, shows the male icon.
		vh.ivSex.setImageResource(student.getSex()==0 ? R.drawable.female : R.drawable.male);
		LoadImageUtil.loadImage(context, student.getFace(), R.drawable.default_avatar, R.drawable.default_avatar, vh.ivAvatar);
		
		convertView.setTag(R.string.convertview_clicklistener_tag, student);
		convertView.setOnClickListener(clickLis);
		
		return convertView;
	}

	private class ViewHolder
	{
		TextView tvName;
		ImageView ivAvatar, ivSex;
	}

}
