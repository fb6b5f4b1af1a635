/*
 * Shows a list of teachers, each row with an avatar, a name and an about text, and opens a
 * teacher's detail screen when the row is tapped. getView binds a TUser into a recycled row
 * through a ViewHolder and also stores that TUser on the row under a second tag key. The one
 * shared click listener reads the TUser back from the tapped view, turns it into JSON with Gson
 * and starts TeacherDetailActivity with it as the "tteacher" extra.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.teaching.model.TUser;
import com.talnetec.ixvaren.ui.teaching.teacher.TeacherDetailActivity;

import java.util.List;

public class TeacherAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Kept by reference, so getCount and getView always index into the caller's current list.
	 */
	private List<TUser> teacherList;
	public TeacherAdapter(Context context,
			List<TUser> teacherList) {
		super();
		this.context = context;
		this.teacherList = teacherList;
	}

	@Override
	public int getCount() {
		return teacherList.size();
	}

	@Override
	public Object getItem(int position) {

		return teacherList.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The row position doubles as the id, so an id follows the position and not the teacher.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		// A null convertView means no recycled row is available, so one is inflated and its child
		// views are cached in a ViewHolder; otherwise the cached holder is reused. R.string ids
		// serve as tag keys because View.setTag(int, Object) requires a resource id.
		if(convertView == null){
			convertView = View.inflate(context, R.layout.item_teaching_teacher, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(R.string.convertview_viewholder_tag, viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
		}
		
		TUser teacherItem = teacherList.get(position);
		
		// Loads the medium avatar, with default_avatar given for both fallback drawables.
		LoadImageUtil.loadImage(context, teacherItem.getMediumAvatar(), R.drawable.default_avatar, 
				R.drawable.default_avatar, viewHolder.ivAvatar);
		
		viewHolder.tvName.setText(teacherItem.getName());
		viewHolder.tvInfo.setText(teacherItem.getAbout());

		// The row is tagged again on every bind, because a recycled row still carries its previous
		// teacher and a tap would otherwise open the wrong one.
		convertView.setTag(R.string.convertview_clicklistener_tag, teacherItem);
		convertView.setOnClickListener(onClick);
		
		return convertView;
	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TUser teacherItem = (TUser) v.getTag(R.string.convertview_clicklistener_tag);
			Intent intent = new Intent(context, TeacherDetailActivity.class);
			intent.putExtra("tteacher", new GsonBuilder().create().toJson(teacherItem));
			context.startActivity(intent);
		}
	};
	
	
	private class ViewHolder {
		TextView tvName, tvInfo;
		ImageView ivAvatar;
		
		public ViewHolder(View convertView) {
			tvName = (TextView) convertView.findViewById(R.id.tv_name);
			tvInfo = (TextView) convertView.findViewById(R.id.tv_info);
			ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
		}
	}
}
