/*
 * Binds teacher search results, as TUser records, to list rows that show an avatar, name, about
 * text, follower and course counts, and a follow toggle. Each bind tags the row and its toggle
 * with that row's TUser, so the shared click listeners know which teacher was tapped. A toggle tap
 * sends a follow or unfollow request through BizDataAsyncTask. When the request succeeds, the
 * adapter flips the toggle and the TUser's followed flag and posts two events on the default
 * EventBus: a space add or remove event, then ChangeFollowedTeacherStateEvent carrying the updated
 * TUser. A tap on the row body opens TeacherDetailActivity with the teacher serialized as JSON.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.teaching.SearchTeachingActivity;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz;
import com.talnetec.ixvaren.ui.teaching.event.AddSpaceEvent;
import com.talnetec.ixvaren.ui.teaching.event.ChangeFollowedTeacherStateEvent;
import com.talnetec.ixvaren.ui.teaching.event.RemoveSpaceEvent;
import com.talnetec.ixvaren.ui.teaching.model.TSpace;
import com.talnetec.ixvaren.ui.teaching.model.TUser;
import com.talnetec.ixvaren.ui.teaching.teacher.TeacherDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TeachingSearchTeacherAdapter extends BaseAdapter{
	private Context context;
	private List<TUser> teachers;
	/**
	 * Last followed flag read by changeFollowedStateListener; nothing else in the adapter reads
	 * it.
	 */
	private int followedState;


	public TeachingSearchTeacherAdapter(Context context) {
		super();
		this.context = context;
		// An empty starting list lets the list view ask for a count before any search results
		// arrive.
		teachers = new ArrayList<TUser>();
	}
	
	/**
	 * Stores the given list itself rather than a copy, and a null argument makes getCount throw.
	 * The caller must call notifyDataSetChanged afterwards for new results to appear.
	 */
	public void setTeachers(List<TUser> teachers) {
		this.teachers = teachers;
	}

	@Override
	public int getCount() {
		return teachers.size();
	}

	@Override
	public Object getItem(int position) {
		return teachers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Inflates item_search_teacher only when no recycled row is passed in, and caches the
		// ViewHolder under a resource-id tag key so reused rows skip the view lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_search_teacher, parent, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(R.string.convertview_viewholder_tag, viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
		}
		TUser tUser = teachers.get(position);
		// default_avatar serves as both the placeholder and the error image for the avatar.
		LoadImageUtil.loadImage(context, tUser.getMediumAvatar(), R.drawable.default_avatar ,R.drawable.default_avatar ,viewHolder.ivRecomendTecherAvatar );
		
		viewHolder.tvRecomendTeacherName.setText(tUser.getName());
		viewHolder.tvRecomendTeacherAbout.setText(tUser.getAbout());
		viewHolder.tvRecomendTeacherFollower.setText(
				context.getString(
						R.string.recomend_teacher_follower_content, tUser.getFollower()));
		viewHolder.tvCoursenum.setText(
				context.getString(
						R.string.recomend_teacher_coursenum_content, tUser.getCourseNum()));
		// All views and both tags are reset on every bind, so a recycled row cannot show or act on
		// the teacher it held before. A followed value of 1 shows as selected.
		viewHolder.ivFollowedState.setSelected(tUser.getFollowed()==1?true:false);
		viewHolder.ivFollowedState.setTag(R.string.convertview_clicklistener_tag, tUser);
		viewHolder.ivFollowedState.setOnClickListener(changeFollowedStateListener);
		convertView.setTag(R.string.convertview_clicklistener_tag, tUser);
		convertView.setOnClickListener(click);
		return convertView;
		
	}
	
	class ViewHolder {
		ImageView ivRecomendTecherAvatar;
		TextView tvRecomendTeacherName;
		TextView tvRecomendTeacherAbout;
		ImageView ivFollowedState;
		TextView tvRecomendTeacherFollower;
		TextView tvCoursenum;
		
		public ViewHolder(View view) {
			ivRecomendTecherAvatar = (ImageView) view
					.findViewById(R.id.iv_recomend_techer_avatar);
			tvRecomendTeacherName = (TextView) view
					.findViewById(R.id.tv_recomend_teacher_name);
			tvRecomendTeacherAbout = (TextView) view
					.findViewById(R.id.tv_recomend_teacher_about);
			ivFollowedState = (ImageView) view
					.findViewById(R.id.iv_followed_state);
			tvRecomendTeacherFollower = (TextView) view
					.findViewById(R.id.tv_recomend_teacher_follower);
			tvCoursenum= (TextView) view
					.findViewById(R.id.tv_coursenum);
		}
	}
	private View.OnClickListener changeFollowedStateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A followed value of 0 leads to a follow request, and any other value leads to an
			// unfollow request for the tagged teacher.
			TUser tUser = (TUser) v.getTag(R.string.convertview_clicklistener_tag);
			followedState = tUser.getFollowed();
			if (followedState == 0) {
				followUser(tUser,v);
			} else {
				unfollowUser(tUser,v);
			}
		}

	};

	private void followUser(final TUser tUser,final View v) {
		// Casting the context to SearchTeachingActivity means this adapter only works when built
		// with that activity; any other context throws ClassCastException here.
		new BizDataAsyncTask<Void>(((SearchTeachingActivity) context).getSimpleLoadingView()) {
			
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				TeachingBiz.followUser(tUser.getId());
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				((ImageView) v.findViewById(R.id.iv_followed_state))
				.setSelected(true);
				// Writing the new flag into the TUser that the list holds means a later bind or
				// click sees the followed state.
				tUser.setFollowed(1);

				TSpace tSpace = new TSpace(
						tUser.getId(), 
						tUser.getName(), 
						"teacher", 
						0, 
						true);
				EventBus.getDefault().post(new AddSpaceEvent(tSpace));
				// ChangeFollowedTeacherStateEvent is posted after the space event and carries the
				// same mutated TUser, so subscribers see the flag already updated.
				EventBus.getDefault().post(new ChangeFollowedTeacherStateEvent(tUser));
			}
		}.execute();
	}
	
	
	private void unfollowUser(final TUser tUser,final View v) {
		new BizDataAsyncTask<Void>(((SearchTeachingActivity) context).getSimpleLoadingView()) {

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				TeachingBiz.unfollowUser(tUser.getId());
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				((ImageView) v.findViewById(R.id.iv_followed_state))
				.setSelected(false);
				// Clearing the flag to 0 makes the next toggle click send a follow request again.
				tUser.setFollowed(0);
				
				TSpace tSpace = new TSpace(
						tUser.getId(), 
						tUser.getName(), 
						"teacher", 
						0, 
						true);
				EventBus.getDefault().post(new RemoveSpaceEvent(tSpace));
				EventBus.getDefault().post(new ChangeFollowedTeacherStateEvent(tUser));
			}
		}.execute();
	}
	
	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The TUser stored on the row by getView is turned into JSON with Gson and handed to
			// TeacherDetailActivity under the "tteacher" extra key.
			TUser tUser = (TUser) v.getTag(R.string.convertview_clicklistener_tag);
			Intent intent = new Intent(context, TeacherDetailActivity.class);
			Gson gson = new GsonBuilder().create();
			intent.putExtra("tteacher", gson.toJson(tUser));
			context.startActivity(intent);

		}

	};
}
