/*
 * Draws one row per user in members, with name, avatar and a selection mark shown when the user is
 * also in selectedMembers. Both lists are held by reference, so the owner changes them and calls
 * notifyDataSetChanged to redraw. setSelectedMembers must be called before the first getView,
 * which calls indexOf on that list.
 */
package com.talnetec.ixvaren.ui.message.pl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.User;

import java.util.List;

public class PersonalLetterDeleteMembersAdapter extends BaseAdapter {
	/**
	 * setTag(int, Object) requires the key to be an application resource id, which is why a string
	 * resource id serves as the key.
	 */
	public static final int CONVERTVIEW_VIEWHOLDER_TAG = R.string.convertview_viewholder_tag;
	public static final int CONVERTVIEW_CLICKLISTENER_TAG = R.string.convertview_clicklistener_tag;

	private Context context;
	private List<User> members;
	private List<User> selectedMembers;

	public PersonalLetterDeleteMembersAdapter(List<User> members, Context context) {
		this.context = context;
		this.members = members;
	}

	public void setSelectedMembers(List<User> selectedMembers) {
		this.selectedMembers = selectedMembers;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when there is no recycled view; recycled rows get their holder
		// back from the tag.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_pl_delete_member,
					null);
			holder = new ViewHolder(convertView);
			convertView.setTag(CONVERTVIEW_VIEWHOLDER_TAG, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(CONVERTVIEW_VIEWHOLDER_TAG);
		}

		User user = members.get(position);

		holder.tvPlDeleteMemberName.setText(user.getUserName());
		// The default avatar drawable is passed for both image arguments, next to the user's face
		// value.
		LoadImageUtil.loadImage(context, user.getFace(),
				R.drawable.default_avatar_in_profile, R.drawable.default_avatar_in_profile,
				holder.ivPlDeleteMemberAvatar);

		// Both branches set visibility because a recycled row may still show the mark of the user
		// it held before.
		if (selectedMembers.indexOf(user) != -1) {
			holder.ivPlDeleteMemberSelectedMark.setVisibility(View.VISIBLE);
		} else {
			holder.ivPlDeleteMemberSelectedMark.setVisibility(View.GONE);
		}

		return convertView;
	}

	class ViewHolder {
		ImageView ivPlDeleteMemberAvatar;
		TextView tvPlDeleteMemberName;
		ImageView ivPlDeleteMemberSelectedMark;

		public ViewHolder(View rootView) {
			ivPlDeleteMemberAvatar = (ImageView) rootView.findViewById(R.id.iv_pl_delete_member_avatar);
			tvPlDeleteMemberName = (TextView) rootView.findViewById(R.id.tv_pl_delete_member_name);
			ivPlDeleteMemberSelectedMark = (ImageView) rootView.findViewById(R.id.iv_pl_delete_member_selected_mark);
		}
	}

	@Override
	public int getCount() {
		return members.size();
	}

	@Override
	public User getItem(int position) {
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id, so ids are not stable if the members list
		// changes.
		return position;
	}
}
