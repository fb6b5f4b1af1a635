/*
 * Shows each Organization in the list as a row with its logo, name, member count and creator, and
 * a state button whose look follows the organization's state. Tapping a row opens
 * GroupDetailActivity. Tapping the button leaves the group (after a confirm prompt) or joins it.
 * Each of these runs as a BizDataAsyncTask that calls OrganizationBiz, updates the current user in
 * App and UserDao, refreshes the list and posts an InsertOrUpdateOrgEvent. Rows and buttons carry
 * the list's own Organization instance in view tags, so the listeners change that instance in
 * place.
 */
package com.talnetec.ixvaren.ui.home.app.group;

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

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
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
 * 应用中心 -> 组织列表界面的Adapter
 */
public class GroupListAdapter extends ZYAdapter {

	public GroupListAdapter(List<BaseModel> baseModelList, Context context) {
		super(baseModelList, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// View-holder reuse: the child views are looked up only when a new row is inflated, and a
		// recycled row gets them back from its tag.
		Holder holder;
		if (convertView == null) {
			convertView = View.inflate(context,
					R.layout.item_group_list, null);
			holder = new Holder();
			holder.ivLogo = (ImageView) convertView
					.findViewById(R.id.iv_group_item_logo);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.tv_group_name);
			holder.tvMemberCount = (TextView) convertView
					.findViewById(R.id.tv_member_count);
			holder.tvCreatorName = (TextView) convertView
					.findViewById(R.id.tv_creator_name);
			holder.btnState = (Button) convertView
					.findViewById(R.id.btn_group_item_state);
			// Keyed tags are used because the row holds two tags: this holder and, under a
			// different key, the organization for the row click.
			convertView.setTag(R.string.convertview_viewholder_tag, holder);
		} else {
			holder = (Holder) convertView
					.getTag(R.string.convertview_viewholder_tag);
		}

		Organization org = (Organization) baseModelList.get(position);

		LoadImageUtil.loadImage(context, org.getLogUrl(),
				R.drawable.default_group_logo, R.drawable.default_group_logo,
				holder.ivLogo);
		holder.tvName.setText(org.getName());
		// The count is coloured through an HTML font tag and the plain "person" string follows it,
		// e.g. 12 becomes a red "12" plus the suffix.
		holder.tvMemberCount.setText(Html.fromHtml("<font color='#a91000'>"
				+ org.getMemberCount() + "</font>" + context.getString(R.string.person)));
		holder.tvCreatorName.setText(context.getString(R.string.creator_format, org.getCreatorName()));

		int state = org.getState();
		// A recycled row may have been hidden by the last branch, so visibility is reset before
		// the state is checked.
		holder.btnState.setVisibility(View.VISIBLE);
		if (state == 1) {
			holder.btnState
					.setBackgroundResource(R.drawable.btn_unsubscribe_selector);
			holder.btnState.setText(R.string.exit_group);
		} else if (state == 0) {
			holder.btnState
					.setBackgroundResource(R.drawable.btn_subscribe_selector);
			holder.btnState.setText(R.string.join_group);
		} else if (state == 2) {
			holder.btnState
					.setBackgroundResource(R.drawable.btn_unsubscribe_nor);
			holder.btnState.setText(R.string.approving);
		} else {
			holder.btnState.setVisibility(View.INVISIBLE);
		}

		// One listener is shared by all buttons, so the button's tag tells it which organization
		// was tapped.
		holder.btnState.setTag(org);
		holder.btnState.setOnClickListener(cliStateBtn);		
		convertView.setTag(R.string.convertview_clicklistener_tag, org);
		convertView.setOnClickListener(cliConvertView);
		return convertView;
	}

	private View.OnClickListener cliStateBtn = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Only states 1 and 0 act; the approving state 2 and any other value ignore the tap.
			Organization org = (Organization) view.getTag();
			int state = org.getState();
			if (state == 1) {// 正常
				exit(org);
			} else if (state == 0) {// 未加入
				add(org);
			}
		}
	};

	private View.OnClickListener cliConvertView = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Organization org = (Organization) v
					.getTag(R.string.convertview_clicklistener_tag);
			Intent intent = new Intent(context, GroupDetailActivity.class);
			intent.putExtra("organization", org);
			context.startActivity(intent);
		}
	};

	/**
	 * 退出组织
	 */
	private final void exit(final Organization org) {
		// The exit request is sent only when the user confirms the prompt.
		PromptOkCancel promptOkCancel = new PromptOkCancel(context) {

			@Override
			protected void onOk() {
				doExitGroup(org);
			}
		};
		promptOkCancel.show(R.string.prompt, R.string.confirm_exit_group);
	}

	private void doExitGroup(final Organization org) {
		BizDataAsyncTask<Integer> task = new BizDataAsyncTask<Integer>(
				getSimpleLoadingView()) {

			@Override
			protected Integer doExecute() throws ZYException, BizFailure {
				// The server call comes first, so a thrown ZYException or BizFailure leaves the
				// local user and the DAO unchanged.
				int result = OrganizationBiz.exitOrganization(org.getId());
				App.removeOneOrgFromCurrentUser(org);
				UserDao.getInstance().updateUser(App.getCurrentUser());
				return result;
			}

			@Override
			protected void onExecuteSucceeded(Integer result) {
				// When the result is 1 the organization stays in the list and is shown as joinable
				// again; any other result removes it. The posted event then carries DELETE_ORG.
				if (result == 1) {
					org.setState(0);
				} else {
					// 否则从列表中移除该组织
					GroupListAdapter.this.baseModelList.remove(org);
				}					
				notifyDataSetChanged();
				EventBus.getDefault().post(
						new InsertOrUpdateOrgEvent(org)
								.setExtraAction(result == 1 ? null
										: ExtraAction.DELETE_ORG));
			}
		};
		task.execute();
	}

	/**
	 * 加入组织
	 */
	private final void add(final Organization org) {
		BizDataAsyncTask<Integer> task = new BizDataAsyncTask<Integer>(
				getSimpleLoadingView()) {

			@Override
			protected Integer doExecute() throws ZYException, BizFailure {
				// The returned value is stored directly as the new state, so a result of 2 turns
				// the button into "approving". Only a result of 1 adds the organization to the
				// current user and saves that user.
				final int result = OrganizationBiz.joinOrganization(org.getId(), "");
				org.setState(result);
				if (result == 1) {
					App.addOneOrgToCurrentUser(org);
					UserDao.getInstance().updateUser(App.getCurrentUser());
				}
				return result;
			}

			@Override
			protected void onExecuteSucceeded(Integer result) {
				// The event is posted whatever the join result was, so listeners get the new state
				// even when the user was not added.
				EventBus.getDefault().post(new InsertOrUpdateOrgEvent(org));
				GroupListAdapter.this.notifyDataSetChanged();
			}
		};

		task.execute();
	}

	private class Holder {
		ImageView ivLogo;
		TextView tvName;
		TextView tvMemberCount;
		TextView tvCreatorName;
		Button btnState;
	}

}
