/*
 * Binds a list of users to rows that show an avatar, a name and a selected mark, and reuses row
 * views through a holder kept as a tag. The optional selection list switches the mode. When it is
 * set, rows show whether each user is already selected, and clicks pass a new member item to the
 * hosting activity. When it is null, clicks open the user's info. getView also stores each row's
 * user as a second tag, so one shared click listener can read it back.
 */
package com.talnetec.ixvaren.ui.contacts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.Employee;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.message.pl.CreateMessageActivity;
import com.talnetec.ixvaren.ui.model.MemberItem;
import com.talnetec.ixvaren.util.CommonOperation;

import java.util.List;

public class ContactAdapterInTab extends BaseAdapter {
	private List<User> userList;
	/**
	 * This is the list passed in, not a copy, so changes the owner makes to it show up on the next
	 * getView.
	 */
	List<MemberItem> curSelMemberList;
	private Context context;

	public ContactAdapterInTab(Context context, List<User> userList) {
		this.context = context;
		this.userList = userList;
	}

	public ContactAdapterInTab(Context context, List<User> userList,
			List<MemberItem> curSelMemberList) {
		this.context = context;
		this.userList = userList;
		this.curSelMemberList = curSelMemberList;
	}
	
	/**
	 * This swaps the reference only; the view redraws only after the caller calls
	 * notifyDataSetChanged.
	 */
	public void setUserList(List<User> userList) {
		this.userList = userList;
	}

	@Override
	public int getCount() {
		return userList.size();
	}

	@Override
	public Object getItem(int position) {
		return userList.get(position);
	}

	/**
	 * The position doubles as the id, so ids do not follow a user when the list changes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context,
					R.layout.contacts_fragment_list_item, null);
			holder = new ViewHolder();
			holder.ivAvatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.ivSelMark = (ImageView) convertView
					.findViewById(R.id.iv_selected_mark);
			// The holder is stored under a resource key instead of the plain tag, because the same
			// row also carries its user under a second key.
			convertView.setTag(R.string.convertview_viewholder_tag, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
		}

		// Binding runs for every row, recycled ones included, so a reused view never keeps the
		// previous user's avatar, name or mark.
		User user = userList.get(position);
		LoadImageUtil.loadImage(context, user.getFace(), R.drawable.default_avatar, 
				R.drawable.default_avatar, holder.ivAvatar);
		holder.tvName.setText(user.getUserName());
		
		// A null selection list means the list is not picking members, so the mark stays hidden;
		// otherwise the mark shows only when the user's member item is found in the list, matched by equals.
		if (curSelMemberList == null) {
			holder.ivSelMark.setVisibility(View.GONE);
		} else if (curSelMemberList.indexOf(new MemberItem(new Employee(user, null))) != -1) {
			holder.ivSelMark.setVisibility(View.VISIBLE);
		} else {
			holder.ivSelMark.setVisibility(View.GONE);
		}
		
		// The user is re-tagged on each bind, so a recycled row reports the user it shows now when
		// clicked, not the one it first showed.
		convertView.setTag(R.string.convertview_clicklistener_tag, user);
		convertView.setOnClickListener(clickListener);

		return convertView;
	}
	
	// 选择成员时点击更新已选成员，其他情况点击则显示用户信息
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The user set by getView is read back here, which lets every row share this one
			// listener.
			User user = (User) v.getTag(R.string.convertview_clicklistener_tag);
			
			if (curSelMemberList != null) { // 选择成员时由此点击触发事件
				((CreateMessageActivity)context).updateSelectedMember(new MemberItem(
						new Employee(user, null)));
			} else {
				CommonOperation.showUserInfo(user.getId(), context);
			}
		}
	};

	

	/**
	 * Caches the three child views so that findViewById runs only when a row is first inflated.
	 */
	private class ViewHolder {
		ImageView ivAvatar;
		TextView tvName;
		ImageView ivSelMark;
	}
}
