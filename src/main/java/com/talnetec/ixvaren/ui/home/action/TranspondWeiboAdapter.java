/*
 * Shows the reposts of a weibo as list rows, each with avatar, name, content and time, and sends
 * taps to the detail screen or the user screen. getView reuses row views through a ViewHolder kept
 * in a tag. It then tags each row and its avatar with that row's Weibo so the two shared listeners
 * can tell which item was tapped. The context must be an Activity, because the row listener casts
 * it to start the detail screen for a result.
 */
package com.talnetec.ixvaren.ui.home.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.ui.home.WeiboDetailActivity1;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.ui.WeiboContentUtil;

import java.util.List;

public class TranspondWeiboAdapter extends WeiboActionContentAdapter {

	public TranspondWeiboAdapter(List<BaseModel> baseModelList, Context context) {
		super(baseModelList, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no row to reuse, so the layout is inflated and its
		// child views are looked up once. A reused row gets the same holder back from its tag.
		if(null == convertView) {
			holder = new ViewHolder();
			
			convertView = View.inflate(context, R.layout.item_transpond_weibo_list, null);
			holder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			
			convertView.setTag(R.string.convertview_viewholder_tag, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
		}

		// Every entry in the list must be a Weibo, or this cast throws ClassCastException.
		Weibo transpondWeibo = (Weibo) baseModelList.get(position);
		
		LoadImageUtil.loadImage(context, transpondWeibo.getUserface(), R.drawable.default_avatar, R.drawable.default_avatar, holder.ivAvatar);
		// The Weibo is tagged again on every bind because a reused avatar view may now show a
		// different item. avatarListener reads this tag back.
		holder.ivAvatar.setTag(R.integer.global_image_tag_one, transpondWeibo);
		holder.ivAvatar.setOnClickListener(avatarListener);
		
		holder.tvName.setText(transpondWeibo.getUsername());
		WeiboContentUtil.setWeiboDetailContent(context, transpondWeibo, holder.tvContent, false);
		holder.tvTime.setText(DatetimeUtil.convertDateTime(transpondWeibo.getTimestamp()));
		
		// The row's tag is what convertViewListener reads, so it has to be refreshed with the
		// current item on each bind.
		convertView.setTag(R.string.convertview_clicklistener_tag, transpondWeibo);
		convertView.setOnClickListener(convertViewListener);
		
		return convertView;
	}
	
	
	
	private View.OnClickListener convertViewListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// 判断点击的是textview而不是textview中的文字
			if(!WeiboContentUtil.MyClickableSpan.isWordClicked) {
				Weibo weibo = (Weibo) v.getTag(R.string.convertview_clicklistener_tag);
				// Items with a negative weibo id do not open the detail screen.
				if(weibo.getWeiboId() < 0) {
					return;
				}
				
				Intent intent = new Intent(context, WeiboDetailActivity1.class);
				intent.putExtra("weibo", weibo);
				((Activity)context).startActivityForResult(intent, AppConfig.RequestCode.SHOW_WEIBO_DETAIL);
				
			}
			
		}
	};
	
	
	
	
	View.OnClickListener avatarListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Reads the Weibo that getView tagged on this avatar.
			Weibo weibo = (Weibo) v.getTag(R.integer.global_image_tag_one);
			CommonOperation.showUserInfo(weibo.getUid(), context);
		}
	};
	
	
	
	
	private class ViewHolder {
		ImageView ivAvatar;
		TextView tvName;
		TextView tvContent;
		TextView tvTime;
	}

	
	
}
