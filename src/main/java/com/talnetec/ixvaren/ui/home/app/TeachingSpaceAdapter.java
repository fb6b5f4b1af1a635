/*
 * A ZYAdapter that shows a flat list of live rooms, each row with cover, name, member count,
 * creator and a button labelled by the room's join state. Every entry of baseModelList must be a
 * LiveRoom, since getView casts to it. The button asks for confirmation and then leaves the room,
 * or joins it directly, through TeachingBiz on a BizDataAsyncTask that uses the adapter's loading
 * view. Tapping a row always opens the playback activity with the room as the "live_room" extra.
 */
package com.talnetec.ixvaren.ui.home.app;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.TeachingBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.LiveRoom;
import com.talnetec.ixvaren.ui.home.app.live.LiveVideoPlayActivity2;

import java.util.List;

public class TeachingSpaceAdapter extends ZYAdapter {

	public TeachingSpaceAdapter(List<BaseModel> baseModelList, Context context) {
		super(baseModelList, context);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_group_list, null);
			holder = new Holder();
			holder.ivLogo = (ImageView) convertView.findViewById(R.id.iv_group_item_logo);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_group_name);
			holder.tvMemberCount = (TextView) convertView.findViewById(R.id.tv_member_count);
			holder.tvCreatorName = (TextView) convertView.findViewById(R.id.tv_creator_name);
			holder.btnState = (Button) convertView.findViewById(R.id.btn_group_item_state);
			// The holder is stored under a resource-id key, so the same view can also carry its
			// room under a second key below.
			convertView.setTag(R.string.convertview_viewholder_tag, holder);
		} else {
			holder = (Holder)convertView.getTag(R.string.convertview_viewholder_tag);
		}
		
		// Throws ClassCastException if the list holds any model other than LiveRoom.
		LiveRoom item = (LiveRoom) baseModelList.get(position);
		// The same group-logo drawable serves as both the placeholder and the fallback when the
		// cover cannot be loaded.
		LoadImageUtil.loadImage(context, item.getCover(), R.drawable.default_group_logo, R.drawable.default_group_logo, holder.ivLogo);
		holder.tvName.setText(item.getName());
		// The member count is colored with an HTML font tag and followed by the "person" string.
		holder.tvMemberCount.setText(Html.fromHtml("<font color='#a91000'>" + item.getMemberCount() + "</font>" + context.getString(R.string.person)));
		holder.tvCreatorName.setText(context.getString(R.string.creator_format, item.getCreator().getUserName()));
		
		int joinState = item.getJoinState();
		// Reset to VISIBLE first, because a recycled row may have been made INVISIBLE for an
		// earlier room.
		holder.btnState.setVisibility(View.VISIBLE);
		if (joinState == 1) {  // 已加入
			holder.btnState.setBackgroundResource(R.drawable.btn_unsubscribe_selector);
			holder.btnState.setText(R.string.exit_group);
		} else if (joinState == 0) {  // 可加入
			holder.btnState.setBackgroundResource(R.drawable.btn_subscribe_selector);
			holder.btnState.setText(R.string.join_group);
		} else if (joinState == 2) {  // 审核中
			holder.btnState.setBackgroundResource(R.drawable.btn_unsubscribe_nor);
			holder.btnState.setText(R.string.approving);
		}else{
			holder.btnState.setVisibility(View.INVISIBLE);
		}
		// The button carries its room, so the one shared listener knows which room was tapped.
		holder.btnState.setTag(item);
		holder.btnState.setOnClickListener(cliStateBtn);
		
		// The row carries the room under its own key, apart from the holder, for cliConvertView to
		// read.
		convertView.setTag(R.string.convertview_clicklistener_tag, item);
		convertView.setOnClickListener(cliConvertView);
		return convertView;
	}

	/**
	 * Only states 1 and 0 lead to an action; a room under approval (2) or in any other state
	 * ignores the tap.
	 */
	private View.OnClickListener cliStateBtn = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			LiveRoom item = (LiveRoom) v.getTag();
			int joinState = item.getJoinState();
			if (joinState == 1) {  // 退群操作
				exit(item);
			} else if (joinState == 0) {  // 加群操作
				add(item);
			}
		}
	};
	
	private class Holder {
		ImageView ivLogo;
		TextView tvName;
		TextView tvMemberCount;
		TextView tvCreatorName;
		Button btnState;
	}
	
	/**
	 * Leaving needs confirmation: the request is sent only when the user presses OK.
	 */
	private final void exit(final LiveRoom org) {
		new PromptOkCancel(context) {
			@Override
			protected void onOk() {
				doExitGroup(org);
			}
		}.show(R.string.prompt, R.string.confirm_exit_group);
	}
	
	/**
	 * Only a true result sets state 0 and redraws; otherwise the row stays as it was.
	 */
	private void doExitGroup(final LiveRoom lr) {
		new BizDataAsyncTask<Boolean>(getSimpleLoadingView()) {

			@Override
			protected Boolean doExecute() throws ZYException, BizFailure {
				return TeachingBiz.leaveCourse(lr.getId());
			}
			
			protected void onExecuteSucceeded(Boolean result) {
				if (result) {
					lr.setJoinState(0);
					notifyDataSetChanged();
				}
				
			};
		}.execute();
	}
	
	/**
	 * Joining starts without confirmation; only a true result sets state 1 and redraws the list.
	 */
	private final void add(final LiveRoom lr) {
		new BizDataAsyncTask<Boolean>(getSimpleLoadingView()) {

			@Override
			protected Boolean doExecute() throws ZYException, BizFailure {
				return TeachingBiz.joinCourse(lr.getId());
			}
			
			protected void onExecuteSucceeded(Boolean result) {
				if (result) {
					lr.setJoinState(1);
					notifyDataSetChanged();
				}
				
			};
		}.execute();
	}

	/**
	 * Opens playback for every room, with no check on who created it.
	 */
	private View.OnClickListener cliConvertView = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LiveRoom lr = (LiveRoom) v.getTag(R.string.convertview_clicklistener_tag);
			Intent intent = new Intent(context, LiveVideoPlayActivity2.class);
			intent.putExtra("live_room", lr);
			context.startActivity(intent);
		}
	};
}
