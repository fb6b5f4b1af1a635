/*
 * Binds a list of TUser records to list rows showing an avatar, name, about text, follower and
 * course counts, and a follow toggle. getView fills a recycled row through a ViewHolder. It tags
 * both the row and the toggle with that row's TUser, so the two shared click listeners can tell
 * which teacher was tapped. Tapping the toggle runs a follow or unfollow request through
 * BizDataAsyncTask. On success the toggle's selected state and the TUser's followed flag flip, and
 * an AddSpaceEvent or RemoveSpaceEvent is posted on the default EventBus. Tapping elsewhere on the
 * row opens TeacherDetailActivity with the teacher passed as JSON.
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
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz;
import com.talnetec.ixvaren.ui.teaching.event.AddSpaceEvent;
import com.talnetec.ixvaren.ui.teaching.event.RemoveSpaceEvent;
import com.talnetec.ixvaren.ui.teaching.model.TSpace;
import com.talnetec.ixvaren.ui.teaching.model.TUser;
import com.talnetec.ixvaren.ui.teaching.teacher.TeacherDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TeachingRecomendTeacherAdapter extends BaseAdapter {

	private Context context;
	private List<TUser> teachers;
	/**
	 * Holds the followed flag of the teacher tapped most recently; it is written and read only
	 * inside changeFollowedStateListener.
	 */
	private int followedState;

	public TeachingRecomendTeacherAdapter(Context context) {
		super();
		this.context = context;
		// Starts with an empty list so getCount returns 0 before setTeachers is called.
		teachers = new ArrayList<TUser>();
	}

	/**
	 * Keeps the caller's list by reference, so setFollowed calls made below show up on the next
	 * bind, and passing null makes getCount throw. notifyDataSetChanged is not called here, so the
	 * caller has to call it for the list to redraw.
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
		// The position doubles as the id, so ids do not stay stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A null convertView means no recycled row is available. A new row is then inflated and
		// its ViewHolder is cached under a resource-id tag key. Otherwise the cached holder is
		// reused, which avoids repeated findViewById lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_teaching_recomend_teacher, parent, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(R.string.convertview_viewholder_tag, viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView
					.getTag(R.string.convertview_viewholder_tag);
		}
		TUser tUser = teachers.get(position);
		LoadImageUtil.loadImage(context, tUser.getMediumAvatar(),
				R.drawable.default_avatar_in_message,
				R.drawable.default_avatar_in_message,
				viewHolder.ivRecomendTecherAvatar);

		viewHolder.tvRecomendTeacherName.setText(tUser.getName());
		viewHolder.tvRecomendTeacherAbout.setText(tUser.getAbout());
		viewHolder.tvRecomendTeacherFollower.setText(context.getString(
				R.string.recomend_teacher_follower_content,
				tUser.getFollower()));
		viewHolder.tvCoursenum.setText(context.getString(
				R.string.recomend_teacher_coursenum_content,
				tUser.getCourseNum()));
		// Every field, including the selected state and both tags, is set on each bind so a
		// recycled row never keeps the previous teacher's data. A followed value of 1 shows as
		// selected and anything else as not selected.
		viewHolder.ivFollowedState
				.setSelected(tUser.getFollowed() == 1 ? true : false);
		viewHolder.ivFollowedState.setTag(R.string.convertview_clicklistener_tag, tUser);
		viewHolder.ivFollowedState
				.setOnClickListener(changeFollowedStateListener);
		convertView.setTag(R.string.convertview_clicklistener_tag, tUser);
		convertView.setOnClickListener(click);
		return convertView;

	}

	class ViewHolder {
		ImageView ivRecomendTecherAvatar;
		TextView tvRecomendTeacherName;
		TextView tvRecomendTeacherAbout;
		TextView tvRecomendTeacherFollower;
		TextView tvCoursenum;
		ImageView ivFollowedState;

		public ViewHolder(View view) {
			ivRecomendTecherAvatar = (ImageView) view
					.findViewById(R.id.iv_recomend_techer_avatar);
			tvRecomendTeacherName = (TextView) view
					.findViewById(R.id.tv_recomend_teacher_name);
			tvRecomendTeacherAbout = (TextView) view
					.findViewById(R.id.tv_recomend_teacher_about);
			tvRecomendTeacherFollower = (TextView) view
					.findViewById(R.id.tv_recomend_teacher_follower);
			tvCoursenum = (TextView) view.findViewById(R.id.tv_coursenum);
			ivFollowedState = (ImageView) view
					.findViewById(R.id.iv_followed_state);

		}
	}

	private View.OnClickListener changeFollowedStateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the TUser that getView tagged onto this toggle. A followed value of 0 takes
			// the follow path and any other value takes the unfollow path.
			TUser tUser = (TUser) v.getTag(R.string.convertview_clicklistener_tag);
			followedState = tUser.getFollowed();
			if (followedState == 0) {
				followUser(tUser, v);
			} else {
				unfollowUser(tUser, v);
			}
		}

	};

	private void followUser(final TUser tUser, final View v) {
		// The context is cast to BaseActivity to get its loading view, so this adapter must be
		// built with a BaseActivity context or the cast throws ClassCastException.
		new BizDataAsyncTask<Void>(((BaseActivity) context)
				.getSimpleLoadingView()) {

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				TeachingBiz.followUser(tUser.getId());
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				((ImageView) v.findViewById(R.id.iv_followed_state))
						.setSelected(true);
				// Updating the shared TUser keeps the next getView and the next toggle click in
				// step with the completed request.
				tUser.setFollowed(1);

				TSpace tSpace = new TSpace(tUser.getId(), tUser.getName(),
						"teacher", 0, true);
				EventBus.getDefault().post(new AddSpaceEvent(tSpace));
			}
		}.execute();
	}

	private void unfollowUser(final TUser tUser, final View v) {
		new BizDataAsyncTask<Void>(((BaseActivity) context)
				.getSimpleLoadingView()) {

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				TeachingBiz.unfollowUser(tUser.getId());
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				((ImageView) v.findViewById(R.id.iv_followed_state))
						.setSelected(false);
				tUser.setFollowed(0);
				TSpace tSpace = new TSpace(tUser.getId(), tUser.getName(),
						"teacher", 0, true);
				EventBus.getDefault().post(new RemoveSpaceEvent(tSpace));
			}
		}.execute();
	}

	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Gson serializes the row's TUser into a JSON string, which is passed as an extra
			// under the key "tteacher".
			TUser tUser = (TUser) v.getTag(R.string.convertview_clicklistener_tag);
			Intent intent = new Intent(context, TeacherDetailActivity.class);
			Gson gson = new GsonBuilder().create();
			intent.putExtra("tteacher", gson.toJson(tUser));
			context.startActivity(intent);

		}

	};
}
