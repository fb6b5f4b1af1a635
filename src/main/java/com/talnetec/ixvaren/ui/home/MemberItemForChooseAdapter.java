/*
 * Binds a mixed list of MemberItem rows for choosing members: every row layout holds both a
 * category header and a member block, and getView shows one and hides the other according to
 * isCategory. A fresh view's children are looked up once and kept in a MemberItemViewHolder stored
 * as the view's tag, so recycled rows skip findViewById. Selection lives on each MemberItem; the
 * adapter never changes it, it only shows it with the check mark.
 */
package com.talnetec.ixvaren.ui.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.model.MemberItem;

import java.util.List;

public class MemberItemForChooseAdapter extends BaseAdapter {


	/**
	 * Backing list read directly by getCount, getItem and getView; the constructor keeps the
	 * reference rather than a copy.
	 */
	private List<MemberItem> memberItemList;
	private Context context;

	public MemberItemForChooseAdapter(List<MemberItem> memberItemList,
			Context context) {
		super();
		this.memberItemList = memberItemList;
		this.context = context;
	}

	@Override
	public int getCount() {
		return memberItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return memberItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so an id follows the slot, not the member, if the
		// list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MemberItemViewHolder holder;
		// Only a fresh view is inflated and searched; a recycled view already carries its holder
		// in its tag.
		if (null == convertView) {
			convertView = View.inflate(context, R.layout.item_choose_member,
					null);
			holder = new MemberItemViewHolder();
			holder.tvCategoryModule = (TextView) convertView
					.findViewById(R.id.tv_member_category);
			holder.llMemberModule = (LinearLayout) convertView
					.findViewById(R.id.ll_member_module);
			holder.ivAvatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.ivSex = (ImageView) convertView.findViewById(R.id.iv_sex);
			holder.ivSelectedMark = (ImageView) convertView
					.findViewById(R.id.iv_selected_mark);
			convertView.setTag(holder);
		} else {
			holder = (MemberItemViewHolder) convertView.getTag();
		}

		final MemberItem member = memberItemList.get(position);// 得到某组对象
		if (member.isCategory()) {// 为某组标题类型
			holder.tvCategoryModule.setVisibility(View.VISIBLE);
			holder.llMemberModule.setVisibility(View.GONE);
			holder.tvCategoryModule.setText(member.getCategoryName());// 设置组名
			// Clears the background so a header that reuses a member row does not keep the
			// selector set in the member branch.
			convertView.setBackgroundResource(0);
		} else {// 为某组员
			holder.tvCategoryModule.setVisibility(View.GONE);
			holder.llMemberModule.setVisibility(View.VISIBLE);
			LoadImageUtil.loadImage(context, member.getEmployee()
					.getUserface(), R.drawable.default_avatar,
					R.drawable.default_avatar, holder.ivAvatar);
			holder.tvName.setText(member.getEmployee().getName());
			int sex = member.getEmployee().getSex();
			// Sex code 0 shows the female icon and 1 the male icon; any other value sets a
			// transparent image so a recycled row does not keep an old icon.
			if (sex == 0) {
				holder.ivSex.setImageResource(R.drawable.female);
			} else if (sex == 1) {
				holder.ivSex.setImageResource(R.drawable.male);
			} else {
				holder.ivSex.setImageResource(R.drawable.transparent_image);
			}

			if (member.isSelected()) {
				holder.ivSelectedMark.setVisibility(View.VISIBLE);
			} else {
				holder.ivSelectedMark.setVisibility(View.GONE);
			}

			convertView.setBackgroundResource(R.drawable.topic_item_selector);
		}
		return convertView;
	}

	private class MemberItemViewHolder {
		TextView tvCategoryModule; // 组别模块
		LinearLayout llMemberModule; // 组员模块
		ImageView ivAvatar;// 头像
		TextView tvName;// 名字
		ImageView ivSex; // 性别
		ImageView ivSelectedMark;
	}
}
