/*
 * Binds a list of organizations to rows that show a framed logo, short name, member count and a
 * state button, with an extra leading "create group" row for admin users. getView builds each
 * row's views once, caches them in a ViewHolder and rebinds them on every call. The state button
 * starts join or exit tasks, and a row click opens the detail screen. Those tasks update the
 * shared groupList and the current user, redraw through notifyDataSetChanged and post an
 * InsertOrUpdateOrgEvent so other screens can follow.
 */
package com.talnetec.ixvaren.ui.home.app.group;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.loadingview.impl.SimpleLoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.OrganizationBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.UserDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateOrgEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 组列表适配器
 */
public class GroupAdapter extends BaseAdapter {

	/**
	 * Shared with the caller. Entries after the create row are cast to Organization, and
	 * doExitGroup may remove entries from it.
	 */
	private List<BaseModel> groupList;

	private Context context;
	/**
	 * Handed to each BizDataAsyncTask started by exit and add; set through setSimpleLoadingView.
	 */
	private SimpleLoadingView waitingView;

	/**
	 * Side length, in pixels, of the square logo frame.
	 */
	private int imageWidth;

	public GroupAdapter(List<BaseModel> groupList, Context context) {
		this.groupList = groupList;
		this.context = context;

		// Fits three logos across the screen after taking out 32*3 dip. For example, with a 1080
		// px screen and dip2px returning 288, imageWidth is (1080 - 288) / 3 = 264.
		imageWidth = (App.getScreenWidth() - DensityUtil.dip2px(context, 32 * 3)) / 3;
	}

	@Override
	public int getCount() {
		// Admins get one extra row at position 0 for creating a group, so the count is the list
		// size plus one.
		if (App.getCurrentUser().isAdmin())
			return groupList.size() + 1;
		return groupList.size();
	}

	@Override
	public Object getItem(int position) {
		return groupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a fresh row builds the logo frame; recycled rows reuse the ViewHolder stored in
		// their tag.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_group, null);
			holder = new ViewHolder();

			// Square container with imageWidth sides, holding the logo with a frame view stacked
			// above it.
			RelativeLayout r = new RelativeLayout(context);
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(imageWidth, imageWidth);
			r.setLayoutParams(lp1);
			
			holder.ivIcon = new ImageView(context);
			holder.ivIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Match-parent on both sides; the same params object is reused for the cover view.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
			holder.ivIcon.setLayoutParams(lp);
			r.addView(holder.ivIcon);
			
			View cover = new View(context);
			cover.setLayoutParams(lp);
			cover.setBackgroundResource(R.drawable.avatar_frame);
			r.addView(cover);
			
			// The container also gets the frame as its background and becomes the row's first
			// child, so item_group's root must be a LinearLayout for the cast below.
			r.setBackgroundResource(R.drawable.avatar_frame);
			((LinearLayout) convertView).addView(r, 0);
			
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_group_name);
			holder.tvMemberCount = (TextView) convertView.findViewById(R.id.tv_member_count);
			holder.btnState = (Button) convertView.findViewById(R.id.btn_group_item_state);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// The admin's position 0 is the create entry. Every field is reset here because the row
		// may have been recycled from an organization row.
		if (position == 0 && App.getCurrentUser().isAdmin()) {
			holder.ivIcon.setImageResource(R.drawable.icon_create_group);
			holder.tvName.setText(R.string.create_new_group);
			holder.tvMemberCount.setText("");
			holder.btnState.setVisibility(View.INVISIBLE);// 占位置

			holder.btnState.setVisibility(View.INVISIBLE);
			// The row listener is replaced on every bind, so a recycled row never keeps its
			// previous target.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, CreateGroupActivity.class);
					context.startActivity(i);
				}
			});
		} else {
			// 管理员的第一项是创建入口，需要偏移
			if (App.getCurrentUser().isAdmin())
				position--;
			// After the shift, position indexes groupList; for example, admin row 3 maps to
			// groupList index 2.
			final Organization org = (Organization) groupList.get(position);

			// Restored because the create row or an unknown state may have hidden the button on an
			// earlier bind.
			holder.btnState.setVisibility(View.VISIBLE);

			// An empty logo URL sets the default logo directly; otherwise the same default serves
			// as placeholder and error image.
			if (!StringUtil.isEmpty(org.getLogUrl()))
				LoadImageUtil.loadImage(context, org.getLogUrl(), R.drawable.default_group_logo,
						R.drawable.default_group_logo, holder.ivIcon);
			else
				holder.ivIcon.setImageResource(R.drawable.default_group_logo);
			holder.tvName.setText(org.getShortName());

			// 显示加入的人的数目
			holder.tvMemberCount.setText(Html.fromHtml("<font color='#a91000'>" + org.getMemberCount() + "</font>"
					+ context.getString(R.string.person)));

			// State 1 shows an exit button, 0 a join button and 2 a pending label; any other value
			// hides the button.
			int state = org.getState();
			if (state == 1) {

				holder.btnState.setBackgroundResource(R.drawable.btn_unsubscribe_selector);
				holder.btnState.setText(R.string.exit);
			} else if (state == 0) {
				holder.btnState.setBackgroundResource(R.drawable.btn_subscribe_selector);
				holder.btnState.setText(R.string.join_group);
			} else if (state == 2) {
				holder.btnState.setBackgroundResource(R.drawable.btn_unsubscribe_nor);
				holder.btnState.setText(R.string.approving);
			} else {
				// 占位置
				holder.btnState.setVisibility(View.INVISIBLE);
			}

			holder.btnState.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The state is read at click time, not bind time, so a change made by a
					// finished task is honoured. A click in state 2 or any other value does
					// nothing.
					int state = org.getState();
					if (state == 1) {
						exit(org);
					} else if (state == 0) {
						add(org);
					}
				}

			});
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, GroupDetailActivity.class);
					// Passed under the "organization" key that GroupDetailActivity reads in
					// onCreate.
					i.putExtra("organization", org);
					context.startActivity(i);
				}
			});
		}
		return convertView;
	}

	/**
	 * Tasks started by exit and add use whatever view is set here when they start.
	 */
	public void setSimpleLoadingView(SimpleLoadingView waitingView) {
		this.waitingView = waitingView;
	}

	/**
	 * Asks for confirmation first; only onOk starts doExitGroup.
	 */
	private final void exit(final Organization org) {
		new PromptOkCancel(context) {
			@Override
			protected void onOk() {
				doExitGroup(org);
			}
		}.show(R.string.prompt, R.string.confirm_exit_group);
	}

	private void doExitGroup(final Organization org) {
		new BizDataAsyncTask<Integer>(waitingView) {
			@Override
			protected Integer doExecute() throws ZYException, BizFailure {
				// The current user drops the organization and is saved to the database whatever
				// result code comes back.
				int result = OrganizationBiz.exitOrganization(org.getId());
				// 更新当前用户
				App.removeOneOrgFromCurrentUser(org);
				// 持久化到数据库
				UserDao.getInstance().updateUser(App.getCurrentUser());
				return result;
			}

			@Override
			protected void onExecuteSucceeded(Integer result) {
				// 返回1时设为未加入
				if (result == 1) {
					org.setState(0);
				} else {// 其余情况从列表移除，并将事件记为删除
					groupList.remove(org);
				}

				// Rows are redrawn before the event is posted. A result other than 1 is posted
				// with DELETE_ORG, so listening lists remove the organization too.
				notifyDataSetChanged();

				// 通知我的群组也更新
				EventBus.getDefault().post(
						new InsertOrUpdateOrgEvent(org).setExtraAction(result == 1 ? null : ExtraAction.DELETE_ORG));
			}
		}.execute();
	}

	private final void add(final Organization org) {
		new BizDataAsyncTask<Integer>(waitingView) {
			@Override
			protected Integer doExecute() throws ZYException, BizFailure {
				// Joins with an empty second argument. The returned code is stored directly as the
				// state, so 1 shows as joined and 2 as pending in getView.
				int result = OrganizationBiz.joinOrganization(org.getId(), "");
				org.setState(result);

				// Only a code of 1 adds the organization to the current user and saves that user.
				if (result == 1) {
					// 更新当前用户
					App.addOneOrgToCurrentUser(org);

					// 持久化到数据库
					UserDao.getInstance().updateUser(App.getCurrentUser());
				}
				return result;
			}

			// Posts the event with no extra action, so listeners insert or update the
			// organization, then redraws with the state set in doExecute.
			@Override
			protected void onExecuteSucceeded(Integer result) {
				// 通知我的群组也更新
				EventBus.getDefault().post(new InsertOrUpdateOrgEvent(org));
				notifyDataSetChanged();
			}
		}.execute();
	}

	/**
	 * Row views cached in each row's tag so getView can skip findViewById on recycled rows.
	 */
	private class ViewHolder {
		ImageView ivIcon;
		TextView tvName;
		TextView tvMemberCount;
		Button btnState;
	}
}
