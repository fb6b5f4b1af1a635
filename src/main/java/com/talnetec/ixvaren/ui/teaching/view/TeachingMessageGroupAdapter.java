/*
 * Shows message groups as course rows with a logo, title, last-change time, latest message with
 * its send state, unread badge and muted-notification marker, and opens a course's message list
 * when its row is tapped. Every group is cast to TCourse, so the list may hold only TCourse
 * entries. On each bind getView reads the course's notification setting from TeachingPreference.
 * It also stores the group on the row for the shared click listener, which turns it into JSON with
 * Gson and passes it as the "tcourse" extra to CourseMessageListActivity.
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
import cn.ixvaren.java.utils.DatetimeUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.teaching.course.CourseMessageListActivity;
import com.talnetec.ixvaren.ui.teaching.model.TCourse;
import com.talnetec.ixvaren.ui.teaching.model.TCourseMessage;
import com.talnetec.ixvaren.ui.teaching.model.TMessageGroup;
import com.talnetec.ixvaren.ui.teaching.pref.TeachingPreference;

import java.util.List;

public class TeachingMessageGroupAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference; the adapter reads it on every getCount and getView call.
	 */
	private List<TMessageGroup> msgGroupList;
	
	public TeachingMessageGroupAdapter(Context context, List<TMessageGroup> msgGroupList) {
		super();
		this.context = context;
		this.msgGroupList = msgGroupList;
	}



	@Override
	public int getCount() {
		return msgGroupList.size();
	}

	@Override
	public Object getItem(int position) {
		return msgGroupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Only one row layout is used, so every recycled row carries a ViewHolderCourse.
		ViewHolderCourse viewHolder = null;

		if (convertView == null) {
			convertView = View.inflate(context,
					R.layout.item_teaching_message_group_type_course, null);
			viewHolder = new ViewHolderCourse(convertView);
			convertView.setTag(R.string.convertview_viewholder_tag, viewHolder);
		} else {
			viewHolder = (ViewHolderCourse) convertView
					.getTag(R.string.convertview_viewholder_tag);
		}

		TMessageGroup notifyGrop = msgGroupList.get(position);
		
		
		//课程消息
		TCourse courseItem = (TCourse) notifyGrop;
		// 加载logo
		LoadImageUtil.loadImage(context, courseItem.getSmallPicture(),
				R.drawable.default_attach_image,
				R.drawable.default_attach_image, viewHolder.ivCourseLogo);
		// 课程名称
		viewHolder.tvCourseName.setText(courseItem.getTitle());
		// An mtime of 0 is treated as no time and clears the field, so a recycled row cannot keep
		// an earlier row's time; any other value is formatted by DatetimeUtil.convertDateTime.
		if(courseItem.getMtime() == 0){
			viewHolder.tvMtime.setText("");
		}else{
			viewHolder.tvMtime.setText(DatetimeUtil.convertDateTime(courseItem.getMtime()));
		}
		
		TCourseMessage latest = courseItem.getLastestMessage();
		// With no latest message, both the text and the status icon are cleared, so a recycled row
		// shows nothing left over from before.
		if (latest == null) {
			viewHolder.tvLatestMsgContent.setText("");
			viewHolder.ivSendStatus.setVisibility(View.GONE);
		} else {
			// 发送状态：2 为失败，0 为成功
			viewHolder.ivSendStatus
					.setImageResource(latest.getSendStatus() == 2 ? R.drawable.pl_send_ng
							: R.drawable.pl_sending);
			// Status 0 hides the icon, and 2 shows pl_send_ng; any other value, such as 1, shows
			// pl_sending.
			viewHolder.ivSendStatus
					.setVisibility(latest.getSendStatus() == 0 ? View.GONE
							: View.VISIBLE);
			viewHolder.tvLatestMsgContent.setText(latest.getContent() + " ");
		}

		// Both branches set the badge's visibility, so a badge left on a recycled row never shows
		// on a course with no unread messages.
		int newMsgCount = courseItem.getUnReadMessageCount();
		if (newMsgCount == 0)
			viewHolder.tvNewMsgCount.setVisibility(View.GONE);
		else {
			viewHolder.tvNewMsgCount.setVisibility(View.VISIBLE);
			viewHolder.tvNewMsgCount.setText(StringUtil
					.genNewMsgCountStringMax99(newMsgCount));
		}
		
		// When notifications are on, the muted marker is set to INVISIBLE and not GONE, so it
		// keeps its space and the row layout stays the same for muted and unmuted courses.
		if (!TeachingPreference.getCourseMessageIfNotify(courseItem.getId())) {
			viewHolder.ivNotifyOff.setVisibility(View.VISIBLE);
		} else {
			viewHolder.ivNotifyOff.setVisibility(View.INVISIBLE);
		}

		// The row is tagged again on every bind, so a tap opens the course that the row now shows.
		convertView
				.setTag(R.string.convertview_clicklistener_tag, notifyGrop);
		convertView.setOnClickListener(onClick);

		return convertView;
	}

	//每个课程的点击事件
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The cast holds because getView tags the row with the same object it has already cast
			// to TCourse.
			TCourse item = (TCourse)v.getTag(R.string.convertview_clicklistener_tag);
			Intent intent = new Intent(context, CourseMessageListActivity.class);
			intent.putExtra("tcourse", new GsonBuilder().create().toJson(item));
			context.startActivity(intent);
		}};
	

	/**
	 * 课程组容器
	 * 
	 */
	class ViewHolderCourse {
		/**
		 * The views of one course row, found once when the row is inflated and reused on each
		 * bind.
		 */
		ImageView ivCourseLogo;
		TextView tvCourseName, tvMtime;
		TextView tvLatestMsgContent;
		ImageView ivSendStatus;
		TextView tvNewMsgCount;
		ImageView ivNotifyOff;
		
		public ViewHolderCourse(View convertView) {
			ivCourseLogo = (ImageView) convertView
					.findViewById(R.id.iv_pl_msg_avatar);
			tvCourseName = (TextView) convertView
					.findViewById(R.id.tv_pl_msg_name);
			tvMtime = (TextView) convertView
					.findViewById(R.id.tv_pl_msg_time);
			tvLatestMsgContent = (TextView) convertView
					.findViewById(R.id.tv_pl_msg_content);
			tvNewMsgCount = (TextView) convertView
					.findViewById(R.id.tv_pl_msg_count);
			ivSendStatus = (ImageView) convertView
					.findViewById(R.id.iv_send_status);
			ivNotifyOff = (ImageView) convertView
					.findViewById(R.id.iv_notify_off);
			
		}
	}

}
