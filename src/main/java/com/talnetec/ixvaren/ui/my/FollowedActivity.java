/*
 * Shows the users that a given user follows. onCreate reads that user from the launching intent,
 * passes its id to the FollowedListView for paged loading, and attaches an adapter that starts
 * with an empty list. The adapter binds each FollowedUser to a reused member row and opens that
 * user's profile on tap.
 */
package com.talnetec.ixvaren.ui.my;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.FollowedUser;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.util.CommonOperation;

import java.util.ArrayList;
import java.util.List;

public class FollowedActivity extends BaseHeaderActivity {
	private User user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_followed);
		setHeaderCenterTextRes(R.string.followed);
		// The launching intent must carry a User under the key "user"; if it does not, user is
		// null and the getId call below fails.
		user = (User) getIntent().getSerializableExtra("user");
		FollowedListView followedListView = (FollowedListView)findViewById(R.id.lv_followed_user);
		// The id is set before the adapter is attached, since both fetch methods of the list view
		// send it.
		followedListView.setUid(user.getId());
		List<BaseModel> mFolloweds = new ArrayList<BaseModel>();
		followedListView.setAdapter(new FollowedUserAdapter(mFolloweds, this));
	}
	
	
	public class FollowedUserAdapter extends ZYAdapter {
		
		public FollowedUserAdapter(List<BaseModel> mFolloweds, Context context) {
			super(mFolloweds, context);
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MemberItemViewHolder holder = null;
			// A row view is inflated and its children looked up only when there is nothing to
			// recycle; later binds take the cached holder from the tag.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_choose_member, null);
				holder = new MemberItemViewHolder();
				holder.tvCategoryModule = (TextView)convertView.findViewById(R.id.tv_member_category);
				holder.llMemberModule = (LinearLayout)convertView.findViewById(R.id.ll_member_module);
				holder.ivAvatar = (ImageView)convertView.findViewById(R.id.iv_avatar);
				holder.tvName = (TextView)convertView.findViewById(R.id.tv_name);
				holder.ivSex = (ImageView)convertView.findViewById(R.id.iv_sex);
				holder.ivSelectedMark = (ImageView)convertView.findViewById(R.id.iv_selected_mark);
				convertView.setTag(holder);
			} else {
				holder = (MemberItemViewHolder) convertView.getTag();
			}
			// baseModelList must hold only FollowedUser items, or this cast throws
			// ClassCastException.
			final FollowedUser fu = (FollowedUser) baseModelList.get(position);
			
			// Visibility is set again on every bind because a recycled row keeps whatever state
			// its previous item left.
			holder.tvCategoryModule.setVisibility(View.GONE);
			holder.llMemberModule.setVisibility(View.VISIBLE);
			
			LoadImageUtil.loadImage(
					context, 
					fu.getUserFace(), 
					R.drawable.default_avatar, 
					R.drawable.default_avatar, 
					holder.ivAvatar);
			holder.tvName.setText(fu.getUserName());
			// Any value other than 0, including unexpected ones, shows the male icon.
			if (fu.getSex() == 0) {//女
				holder.ivSex.setImageResource(R.drawable.female);
			} else {
				holder.ivSex.setImageResource(R.drawable.male);
			}
			holder.ivSelectedMark.setVisibility(View.GONE);
			//选择是否选中，背景色不相同
			convertView.setBackgroundResource(R.drawable.topic_item_selector);
			// The listener is replaced on each bind so that a recycled row opens its current user,
			// identified by getUserId rather than by the paging id.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonOperation.showUserInfo(fu.getUserId(), context);		
				}
			});
			
			return convertView;
		}
		
	}
	
	private class MemberItemViewHolder {
		TextView tvCategoryModule;
		LinearLayout llMemberModule;
		ImageView ivAvatar, ivSex, ivSelectedMark;
		TextView tvName;
	}

	
}
