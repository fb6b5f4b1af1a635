/*
 * Binds liked-user rows for the item_weibo_liked_user_list1 layout, with the same row logic as
 * WeiboLikedUserAdapter. A holder under one tag key caches the avatar and name views, and the
 * row's WeiboLikedUser is stored under a second key. The shared converviewListener reads that user
 * back and opens their profile by uid.
 */
package com.talnetec.ixvaren.ui.home.action;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.WeiboLikedUser;
import com.talnetec.ixvaren.util.CommonOperation;

import java.util.List;

public class WeiboLikedUserAdapter1 extends WeiboActionContentAdapter {

	public WeiboLikedUserAdapter1(List<BaseModel> list, Context context) {
		super(list, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a new row is inflated and looked up; recycled rows take their holder from the tag.
		if (convertView == null) {
			convertView = View.inflate(context,
					R.layout.item_weibo_liked_user_list1, null);
			holder = new ViewHolder();
			holder.ivAvatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(R.string.convertview_viewholder_tag, holder);
		} else {
			holder = (ViewHolder) convertView
					.getTag(R.string.convertview_viewholder_tag);
		}

		WeiboLikedUser data = (WeiboLikedUser) baseModelList.get(position);

		LoadImageUtil.loadImage(context, data.getFace(), R.drawable.default_avatar, R.drawable.default_avatar, holder.ivAvatar);
		holder.tvName.setText(data.getUserName());
		
		// Rebinding the tag here keeps clicks pointed at the current user when a row is recycled
		// for another position.
		convertView.setTag(R.string.convertview_clicklistener_tag, data);
		convertView.setOnClickListener(converviewListener);
		
		return convertView;
	}
	
	private View.OnClickListener converviewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			WeiboLikedUser data = (WeiboLikedUser) v.getTag(R.string.convertview_clicklistener_tag);
			CommonOperation.showUserInfo(data.getUid(), context);
		}
	};

	/**
	 * Cached avatar and name views for one row.
	 */
	private class ViewHolder {
		ImageView ivAvatar;
		TextView tvName;
	}
}
