/*
 * Shows one organization received as a serialized "organization" extra, with its logo, name,
 * creator and description, and a header button whose action follows the membership state. Clicks
 * open the creator's profile, the member list, the edit screen, or the home screen switched to
 * this organization. Join and exit run as BizDataAsyncTasks that update the current user and post
 * an InsertOrUpdateOrgEvent. This activity also subscribes to that event, so its own posts and
 * those from other screens refresh the view or close it. On finishing, the latest organization is
 * returned as the "org" result.
 */
package com.talnetec.ixvaren.ui.home.app.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.OrganizationBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.UserDao;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.HomeActivity;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateOrgEvent;
import com.talnetec.ixvaren.ui.my.MyColleagueActivity;
import com.talnetec.ixvaren.util.CommonOperation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupDetailActivity extends BaseHeaderActivity {

	/**
	 * Replaced by the event's instance whenever a matching InsertOrUpdateOrgEvent arrives.
	 */
	private Organization org;

	public static final String GROUP_BUNDLE_ITEM = "GROUP_BUNDLE_ITEM";

	private ImageView mIvLogo;
	private TextView mTvGroupName;
	private TextView mTvGroupMaster;
	private TextView mTvGroupContent;
	private LinearLayout mLlMsg;
	private LinearLayout mLlEditInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_group_detail);
		// The extra is required, since org is dereferenced right after.
		org = (Organization) getIntent().getSerializableExtra("organization");
		if (org.isWeeCourse())
			setHeaderCenterTextRes(R.string.wee_course_detail);
		else
			setHeaderCenterTextRes(R.string.group_detail);
		// init must run before setData, which writes into the views that init looks up.
		init();
		setData();
	}

	private final void init() {
		mIvLogo = (ImageView) findViewById(R.id.iv_group_detail_logo);
		mTvGroupName = (TextView) findViewById(R.id.tv_group_detail_name);
		mTvGroupMaster = (TextView) findViewById(R.id.tv_group_detail_master);
		mTvGroupContent = (TextView) findViewById(R.id.tv_group_detail_content);
		mLlMsg = (LinearLayout) findViewById(R.id.ll_group_detail_msg);
		mLlEditInfo = (LinearLayout) findViewById(R.id.ll_edit);

		// All these clicks route to onClick, which switches on the view id.
		mLlMsg.setOnClickListener(this);
		mLlEditInfo.setOnClickListener(this);
		mTvGroupMaster.setOnClickListener(this);
		findViewById(R.id.ll_group_detail_member).setOnClickListener(this);
	}

	/**
	 * Called again after every state change to redraw; it writes every shown field from org each
	 * time.
	 */
	private final void setData() {
		LoadImageUtil.loadImage(this, org.getLogUrl(), R.drawable.default_group_logo, R.drawable.default_group_logo,
				mIvLogo);
		mTvGroupName.setText(org.getName());
		mTvGroupMaster.setText(getString(R.string.creator) + org.getCreatorName());
		String content = null;
		if (org.isWeeCourse())
			content = getString(R.string.wee_course_content) + org.getRemark();
		else
			content = getString(R.string.group_content) + org.getRemark();
		mTvGroupContent.setText(content);

		// State 1 shows the message entry and an exit header button, 0 a join button and 2 a
		// pending label. Any other state leaves the header and message entry as they were.
		int state = org.getState();
		if (state == 1) {
			setHeaderRightTextRes(R.string.exit);
			mLlMsg.setVisibility(View.VISIBLE);
		} else if (state == 0) {
			mLlMsg.setVisibility(View.GONE);
			setHeaderRightTextRes(R.string.join_group);
		} else if (state == 2) {
			mLlMsg.setVisibility(View.GONE);
			setHeaderRightTextRes(R.string.approving);
		}
		// The edit entry is shown only when the current user's id is in the organization's admin
		// id list.
		if (org.getAdminIdList().contains(App.getCurrentUser().getId()))
			mLlEditInfo.setVisibility(View.VISIBLE);
		else
			mLlEditInfo.setVisibility(View.GONE);
	}

	@Override
	protected void onClickHeaderRight() {
		// State 2 and any other value match no case, so tapping a pending label does nothing.
		switch (org.getState()) {
		case 0:// 未加入
			add();
			break;
		case 1:// 已加入
			exit();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_group_detail_master:
			CommonOperation.showUserInfo(org.getCreatorId(), GroupDetailActivity.this);
			break;
		case R.id.ll_group_detail_msg:
			// 如果点击了别的组织的群消息
			if (org.getId() != App.getCurrentUser().getDefaultOrgId()) {
				// For a different organization, the cached user and the saved current org id are
				// pointed at it before HomeActivity starts.
				App.updateCacheUser(App.getCurrentUser().getOrganizations(), org.getId());
				AppLocalCache.saveCurrentOrgId(org.getId());

				AppLocalCache.saveServerOrgIdModified(false);
			}
			startActivity(new Intent(GroupDetailActivity.this, HomeActivity.class));
			// This screen closes after handing over to HomeActivity.
			finish();
			break;
		case R.id.ll_group_detail_member:
			Intent mem = new Intent(GroupDetailActivity.this, MyColleagueActivity.class);
			// The organization is passed under the same "organization" key used to open this
			// screen.
			mem.putExtra("organization", org);
			startActivity(mem);
			break;
		case R.id.ll_edit:
			Intent edit = new Intent(GroupDetailActivity.this, CreateGroupActivity.class);
			edit.putExtra("organization", org);
			startActivity(edit);
			break;
		}
	}

	/**
	 * Confirms first; only onOk starts doExitGroup.
	 */
	private final void exit() {
		new PromptOkCancel(this) {
			@Override
			protected void onOk() {
				doExitGroup();
			}
		}.show(R.string.prompt, R.string.confirm_exit_group);
	}

	private void doExitGroup() {
		new BizDataAsyncTask<Integer>(getSimpleLoadingView()) {
			@Override
			protected Integer doExecute() throws ZYException, BizFailure {
				// The user is updated and saved for any result code, while the state is set to 0
				// only when the code is 1.
				int result = OrganizationBiz.exitOrganization(org.getId());
				// 更新当前用户
				App.removeOneOrgFromCurrentUser(org);
				// 持久化到数据库
				UserDao.getInstance().updateUser(App.getCurrentUser());
				if (result == 1)
					org.setState(0);
				return result;
			}

			// No redraw happens here. The posted event reaches onInsertOrUpdateOrgEvent, which
			// finishes on DELETE_ORG (result other than 1) or otherwise calls setData.
			@Override
			protected void onExecuteSucceeded(Integer result) {
				// 通知我的群组也更新
				EventBus.getDefault().post(
						new InsertOrUpdateOrgEvent(org).setExtraAction(result == 1 ? null : ExtraAction.DELETE_ORG));
			}
		}.execute();
	}

	private final void add() {
		new BizDataAsyncTask<Integer>(getSimpleLoadingView()) {
			@Override
			protected Integer doExecute() throws ZYException, BizFailure {
				// Empty second argument. Only a code of 1 adds the organization to the current
				// user and saves that user.
				int result = OrganizationBiz.joinOrganization(org.getId(), "");
				if (result == 1) {
					// 更新当前用户
					App.addOneOrgToCurrentUser(org);
					// 持久化到数据库
					UserDao.getInstance().updateUser(App.getCurrentUser());
				}
				return result;
			}

			@Override
			protected void onExecuteSucceeded(Integer result) {
				// The result code becomes the new state and setData shows the matching header. The
				// posted event then runs setData once more through this activity's own subscriber.
				org.setState(result);
				setData();
				// 通知我的群组也更新
				EventBus.getDefault().post(new InsertOrUpdateOrgEvent(org));
			}
		}.execute();
	}

	@Override
	protected boolean needRegisterEventBus() {
		// Registration lets onInsertOrUpdateOrgEvent receive posts.
		return true;
	}

	@Override
	protected void onPreFinish() {
		// Gives the caller the possibly updated organization under "org".
		Intent intent = new Intent();
		intent.putExtra("org", org);
		setResult(RESULT_OK, intent);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onInsertOrUpdateOrgEvent(InsertOrUpdateOrgEvent event) {
		Organization org = event.getOrg();
		if (org == null)
			return;
		// Matching goes through Organization.equals, so events about other organizations are
		// ignored.
		if (!org.equals(this.org))
			return;
		// Keeps the posted instance, whose state may differ from the one received in the intent.
		this.org = org;

		if (event.getExtraAction() != null && event.getExtraAction() == ExtraAction.DELETE_ORG)
			finish();
		else
			// 刷新界面
			setData();
	}
}
