/*
 * An adapter for an ExpandableListView that shows named groups of live rooms: groupList holds the
 * group titles and dataList holds each group's rooms at the same index. Each child row shows a
 * room's cover, name, member count, creator and a button labelled by its join state. The button
 * asks for confirmation and then leaves the room, or joins it directly; both run through
 * TeachingBiz on a BizDataAsyncTask, update the room's join state and redraw the list. Tapping a
 * row opens the recording activity when the current user created the room, and the playback
 * activity otherwise, passing the room as the "live_room" extra.
 */
package com.talnetec.ixvaren.ui.home.app;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.loadingview.impl.SimpleLoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.TeachingBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.LiveRoom;
import com.talnetec.ixvaren.ui.home.app.live.LiveVideoPlayActivity2;
import com.talnetec.ixvaren.ui.home.app.live.LiveVideoRecordActivity1;

import java.util.List;

public class LiveRoomExpandableAdapter extends BaseExpandableListAdapter {
	
	private Context context;
	/**
	 * Group titles; entry i names the rooms in dataList entry i, so both lists must stay the same
	 * length and in the same order.
	 */
	private List<String> groupList;
	private List<List<BaseModel>> dataList;
	
	/**
	 * Null until setSimpleLoadingView is called, and passed to every join and leave task.
	 */
	private SimpleLoadingView waitingView;
	
	public LiveRoomExpandableAdapter(Context context, List<String> groupList,
			List<List<BaseModel>> dataList) {
		this.context = context;
		this.groupList = groupList;
		this.dataList = dataList;
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Indexes dataList with the group position, so a dataList shorter than groupList throws
		// here.
		return dataList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return dataList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions; hasStableIds returns false, so the list does not expect them to
		// stay tied to an item across data changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_serving_group, null);
			holder = new GroupViewHolder();
			holder.ivArrow = (ImageView) convertView.findViewById(R.id.iv_arrow);
			holder.tvGroupName = (TextView) convertView.findViewById(R.id.tv_group_name);
			// Group rows keep their holder in the plain tag, while child rows use keyed tags.
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder)convertView.getTag();
		}
		
		// The header reads the name followed by the room count in parentheses, for example
		// "Math(3)" for a group of three rooms.
		String groupName = groupList.get(groupPosition);
		// 设置名称
		holder.tvGroupName.setText(groupName + "(" + dataList.get(groupPosition).size() + ")");		
		
		
		return convertView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		ChildViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_group_list, null);
			holder = new ChildViewHolder();
			holder.ivLogo = (ImageView) convertView.findViewById(R.id.iv_group_item_logo);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_group_name);
			holder.tvMemberCount = (TextView) convertView.findViewById(R.id.tv_member_count);
			holder.tvCreatorName = (TextView) convertView.findViewById(R.id.tv_creator_name);
			holder.btnState = (Button) convertView.findViewById(R.id.btn_group_item_state);
			// The holder is stored under a resource-id key, so the same view can also carry its
			// room under a second key below.
			convertView.setTag(R.string.convertview_viewholder_tag, holder);
		} else {
			holder = (ChildViewHolder)convertView.getTag(R.string.convertview_viewholder_tag);
		}
		
		LiveRoom item = (LiveRoom) dataList.get(groupPosition).get(childPosition);
		// The same drawable serves as both the placeholder and the fallback when the cover cannot
		// be loaded.
		LoadImageUtil.loadImage(context, item.getCover(), R.drawable.default_serving_logo, R.drawable.default_serving_logo, holder.ivLogo);
		holder.tvName.setText(item.getName());
		// The member count is colored with an HTML font tag and followed by the "person" string,
		// for example 15 shown colored and then that word.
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
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are not selectable, so rows respond to taps only through the listener set in
		// getChildView.
		return false;
	}
	
	private class GroupViewHolder {
		TextView tvGroupName;
		ImageView ivArrow;
	}
	
	private class ChildViewHolder {
		ImageView ivLogo;
		TextView tvName;
		TextView tvMemberCount;
		TextView tvCreatorName;
		Button btnState;
	}
	
	/**
	 * Leaving needs confirmation: the request is sent only when the user presses OK.
	 */
	private final void exit(final LiveRoom item) {
		new PromptOkCancel(context) {
			@Override
			protected void onOk() {
				doExitGroup(item);
			}
		}.show(R.string.prompt, R.string.confirm_exit_group);
	}
	
	/**
	 * On a true result the room goes back to state 0, so the button offers to join again.
	 */
	private void doExitGroup(final LiveRoom item) {
		new BizDataAsyncTask<Boolean>(waitingView) {

			@Override
			protected Boolean doExecute() throws ZYException, BizFailure {
				return TeachingBiz.leaveCourse(item.getId());
			}
			
			protected void onExecuteSucceeded(Boolean result) {
				if (result) {
					item.setJoinState(0);
				}
				// Redraws whatever the result, so the button always reflects the room's current
				// state.
				notifyDataSetChanged();
				
			};
		}.execute();
	}
	
	/**
	 * Joining starts without confirmation; a true result sets state 1, so the button then offers
	 * to leave.
	 */
	private final void add(final LiveRoom item) {
		new BizDataAsyncTask<Boolean>(waitingView) {

			@Override
			protected Boolean doExecute() throws ZYException, BizFailure {
				return TeachingBiz.joinCourse(item.getId());
			}

			@Override
			protected void onExecuteSucceeded(Boolean result) {
				if (result) {
					item.setJoinState(1);
				}
				notifyDataSetChanged();
			}
		}.execute();
	}

	private View.OnClickListener cliConvertView = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LiveRoom lr = (LiveRoom) v.getTag(R.string.convertview_clicklistener_tag);
			// Compares the room creator's id with the current user's id to choose between
			// recording and playback.
			if(lr.getCreator().getId()==App.getCurrentUser().getId()){
				Intent intent = new Intent(context, LiveVideoRecordActivity1.class);
				intent.putExtra("live_room", lr);
				context.startActivity(intent);
			}else{
				Intent intent = new Intent(context, LiveVideoPlayActivity2.class);
				intent.putExtra("live_room", lr);
				context.startActivity(intent);
			}
			
		}
	};
	
	/**
	 * Join and leave tasks started before this call receive null as their loading view.
	 */
	public void setSimpleLoadingView(SimpleLoadingView waitingView) {
		this.waitingView = waitingView;
	}
}
