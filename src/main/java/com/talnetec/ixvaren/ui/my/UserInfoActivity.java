/*
 * Shows one user's profile, loaded by numeric id or, when the id extra is missing, by user code. A
 * pull-down refresh, started automatically shortly after creation, runs retrieveUserDetail. That
 * task stores the fetched User in the shared user field and then calls updateUserView to draw the
 * name, avatar, counters, detail rows and follow state. Click listeners are attached only after
 * that first draw. Follow and blacklist toggles call the server, then update the local cache and
 * the in-memory user so the next tap picks the opposite action.
 */
package com.talnetec.ixvaren.ui.my;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.pulltorefresh.PullToRefreshBase;
import cn.ixvaren.android.view.pulltorefresh.PullToRefreshScrollView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.BlacklistBiz;
import com.talnetec.ixvaren.api.biz.FriendsBiz;
import com.talnetec.ixvaren.api.biz.UserBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.FollowedUserDao;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.model.UserDetail;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.MyCloudFileActivity;
import com.talnetec.ixvaren.ui.my.setting.ManageBlacklistActivity;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class UserInfoActivity extends BaseHeaderActivity {

	/**
	 * Intent extra keys; a missing id is read as -1, which makes retrieveUserDetail look the user
	 * up by KEY_USER_CODE instead.
	 */
	public static final String KEY_USER_ID = "key_user_id";
	public static final String KEY_USER_CODE = "key_user_code";

	private BizDataAsyncTask<UserDetail> detailTask;
	private BizDataAsyncTask<String> followOrNotTask;

	private LinearLayout llDetailInfoContainer;

	private TextView tvName, tvFollowedCount, tvFollowerCount, tvWeiboCount, tvSummary;
	private ImageView ivAvatar, ivSex, ivFollowState;
	private LinearLayout llWeiboCount, llFollowedCount, llFollowerCount;

	private PullToRefreshScrollView pullToRefreshScrollView;

	/**
	 * Null until a detail fetch returns a user; it is written inside the task's doExecute and read
	 * by every click handler and by updateUserView.
	 */
	private User user;
	/**
	 * Holds -1 when the user is unknown; after a fetch it is replaced with the fetched user's id,
	 * so isLoginUser works for code-based lookups too.
	 */
	private int userId;
	private String userCode;
	/**
	 * Guards initListener so listeners are attached once, on the first successful draw rather than
	 * in onCreate.
	 */
	private boolean listenerHasInited;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);

		setHeaderRightTextRes(R.string.pl_msg);
		// The private-message header button stays hidden until updateUserView confirms the profile
		// is not the logged-in user's.
		tvHeaderRight.setVisibility(View.INVISIBLE);

		Intent born = getIntent();
		userId = born.getIntExtra(KEY_USER_ID, -1);
		userCode = born.getStringExtra(KEY_USER_CODE);

		initView();

		// retrieveUserDetail is only reached through the pull-down listener, so the first load
		// relies on this programmatic refresh firing it, 200 ms after layout.
		pullToRefreshScrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				pullToRefreshScrollView.setRefreshingFromStart();
			}
		}, 200);
	}

	/**
	 * Called from updateUserView, so taps on the avatar, counters and follow icon do nothing
	 * before the first detail arrives.
	 */
	private void initListener() {
		ivAvatar.setOnClickListener(this);
		llWeiboCount.setOnClickListener(this);
		llFollowedCount.setOnClickListener(this);
		llFollowerCount.setOnClickListener(this);
		ivFollowState.setOnClickListener(this);

		listenerHasInited = true;
	}

	@Override
	protected void onClickHeaderRight() {
		// The header button only becomes visible in updateUserView, for a user other than the
		// logged-in one, so user is already loaded when this runs.
		CommonOperation.sendPersonalLetter(this, user);
	}

	public void initView() {
		ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
		ivSex = (ImageView) findViewById(R.id.iv_sex);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvSummary = (TextView) findViewById(R.id.tv_summary);

		llDetailInfoContainer = (LinearLayout) findViewById(R.id.ll_detail_info_container);

		// 信息栏
		llWeiboCount = (LinearLayout) findViewById(R.id.ll_weibo);
		tvWeiboCount = (TextView) findViewById(R.id.tv_weibo_count);
		llFollowedCount = (LinearLayout) findViewById(R.id.ll_followed);
		tvFollowedCount = (TextView) findViewById(R.id.tv_followed_count);
		llFollowerCount = (LinearLayout) findViewById(R.id.ll_follower);
		tvFollowerCount = (TextView) findViewById(R.id.tv_follower_count);

		ivFollowState = (ImageView) findViewById(R.id.iv_follow_state);

		pullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				retrieveUserDetail();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// 不需要实现
			}
		});
		// Lets the list scroll during a refresh and swaps in the app's own progress drawable.
		pullToRefreshScrollView.getLoadingLayoutProxy().setLoadingDrawable(
				getResources().getDrawable(R.drawable.ic_progress_one));
		pullToRefreshScrollView.setScrollingWhileRefreshingEnabled(true);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent born;
		switch (v.getId()) {
		case R.id.iv_avatar:
			// The avatar opens the image browser with a one-item "pics" list built from the user's
			// face value.
			if (user != null) {
				born = new Intent(this, ImageBrowserActivity.class);
				ArrayList<AttachPic> attachPics = new ArrayList<>();
				attachPics.add(new AttachPic(null, null, user.getFace()));
				born.putExtra("pics", attachPics);
				startActivity(born);
			}
			break;

		case R.id.ll_weibo:
			if (user != null) {
				born = new Intent(this, UserWeiboActivity.class);
				born.putExtra("user", user);
				startActivity(born);
			}

			break;
		case R.id.ll_followed:
			if (user != null) {
				born = new Intent(this, FollowedActivity.class);
				born.putExtra("user", user);
				startActivity(born);
			}

			break;
		case R.id.ll_follower:
			if (user != null) {
				born = new Intent(this, FollowerActivity.class);
				born.putExtra("user", user);
				startActivity(born);
			}

			break;

		// The follow icon is only shown for other users, and the task reads user's follow status,
		// hence the null check.
		case R.id.iv_follow_state:
			if (user != null) {
				followOrNot();
			}

			break;
		case R.id.tv_action_name:
			born = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + user.getPhoneNumber()));
			UserInfoActivity.this.startActivity(born);
			break;

		default:
			break;
		}

	}

	/*
	 * 信息项内容 包括左侧图标、中间的属性名、右侧的属性值
	 */
	private View genInfoItemView(int iconId, int attrNameId, String attrValue) {
		LinearLayout itemLayout = (LinearLayout) View.inflate(this, R.layout.item_user_detail_info, null);
		ImageView iconIv = (ImageView) itemLayout.findViewById(R.id.iv_icon);
		TextView attrNameTv = (TextView) itemLayout.findViewById(R.id.tv_lable_name);
		TextView attrValueTv = (TextView) itemLayout.findViewById(R.id.tv_lable_content);

		iconIv.setImageResource(iconId);
		attrNameTv.setText(attrNameId);
		attrValueTv.setText(attrValue);

		return itemLayout;
	}

	/*
	 * 详细信息
	 */
	private void retrieveUserDetail() {
		// Ignores a refresh while a fetch is running; onPostExecute clears the field so the next
		// pull can start a new one.
		if (detailTask != null)
			return;

		detailTask = new BizDataAsyncTask<UserDetail>() {
			protected UserDetail doExecute() throws ZYException, BizFailure {
				UserDetail userDetail = null;
				// Chooses the lookup: a known id equal to the logged-in user's uses the
				// no-argument detail call, another known id uses detail(id), and -1 uses the code.
				if (userId != -1) { // 使用id查询用户详情
					if (isLoginUser())
						userDetail = UserBiz.detail();
					else
						userDetail = UserBiz.detail(userId);
				} else
					// 使用code查询用户详情
					userDetail = UserBiz.detail(userCode);

				if (userDetail != null) {
					user = userDetail.getUser();
					if (user != null) {
						userId = user.getId();
						// The fetched user takes defaultOrgId from the cached current user before
						// it replaces that cache, so the value carries over.
						if (isLoginUser()) {
							// 更新本地缓存
							user.setDefaultOrgId(App.getCurrentUser().getDefaultOrgId());
							App.updateCacheUser(user);
						}
					}
				}

				return userDetail;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				detailTask = null; // 重新获取数据之前一定要清掉
				// Runs whatever the success flag is, so the refresh spinner stops even when the
				// fetch fails.
				pullToRefreshScrollView.onRefreshComplete();
			}

			@Override
			protected void onExecuteSucceeded(UserDetail userDetail) {
				// A detail without a user leaves the previous view unchanged.
				if (user != null)
					updateUserView();
			}
		};
		detailTask.execute();
	}

	/**
	 * 关注用户或取消关注
	 */
	private void followOrNot() {
		followOrNotTask = new BizDataAsyncTask<String>(getSimpleLoadingView()) {
			@Override
			protected String doExecute() throws ZYException, BizFailure {
				// A current status of "unfollow" leads to a follow call; any other status leads to
				// an unfollow call.
				boolean followed = user.getIsFollowed().equals("unfollow") ? true : false;
				return followed ? FriendsBiz.follow(user.getId()) : FriendsBiz.unfollow(user.getId());
			}

			@Override
			protected void onExecuteSucceeded(String r) {
				FollowedUserDao dao = FollowedUserDao.getInstance();
				// The server's reply r is the new status: "unfollow" removes the user from the
				// followed-user cache, and any other value adds it.
				if (r.equals("unfollow")) {
					// 取消关注了
					ivFollowState.setImageResource(R.drawable.icon_user_info_unfollow);
					// 更新本地缓存
					dao.deleteFollowedUserByUId(user.getId());
				} else {
					// 关注了
					dao.addFollowedUser(user); // 更新本地缓存

					if (r.equals("havefollow")) { // 状态为已关注
						ivFollowState.setImageResource(R.drawable.icon_user_info_has_followed);
					} else if (r.equals("eachfollow")) { // 状态为互相关注
						ivFollowState.setImageResource(R.drawable.icon_user_info_each_follow);
					}
				}

				// Storing r is what makes the next tap choose the opposite call in doExecute.
				user.setIsFollowed(r); // 更新user对象中的状态
			}
		};
		followOrNotTask.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels pending work so the tasks do not touch views after the activity is gone.
		if (detailTask != null)
			detailTask.cancel(true);

		if (followOrNotTask != null)
			followOrNotTask.cancel(true);
	}

	/**
	 * Requires a non-null user; it rebuilds every profile field from it on each refresh.
	 */
	private void updateUserView() {
		String userName = user.getUserName();
		String face = user.getFace();
		tvName.setText(userName); // 用户名

		setHeaderCenterTextStr(userName);

		// With an empty face URL, the avatar keeps whatever it already shows.
		if (!StringUtil.isEmpty(face))
			LoadImageUtil.loadImage(this, face, R.drawable.user_center_avatar_default,
					R.drawable.user_center_avatar_default, ivAvatar); // 头像

		int sex = user.getSex();
		ivSex.setVisibility(View.VISIBLE);
		if (sex == 1) // 1是男性
			ivSex.setImageResource(R.drawable.male);
		else if (sex == 0) // 0是女性
			ivSex.setImageResource(R.drawable.female);
		else
			ivSex.setVisibility(View.INVISIBLE); // 什么都不显示

		String mood = user.getMood();
		tvSummary.setVisibility(View.VISIBLE);
		if (!StringUtil.isEmpty(mood)) {
			tvSummary.setText(mood);
		} else {
			tvSummary.setText(R.string.no_summary);
		}

		// 信息栏
		tvWeiboCount.setText(user.getWeiboCount() + ""); // 微博数
		tvFollowedCount.setText(user.getFollowingCount() + ""); // 关注了多少人
		tvFollowerCount.setText(user.getFollowerCount() + ""); // 多少人关注

		// Cleared first so that repeated refreshes do not stack duplicate detail rows.
		llDetailInfoContainer.removeAllViews();

		// 第一个，课件管理（userType为1且支持教学时显示）
		if (user.getUserType() == 1 && getResources().getBoolean(R.bool.is_support_teaching)) {
			View infoItemView = genInfoItemView(R.drawable.icon_user_info_cloud_disk, R.string.courseware, "");
			// Only the courseware row gets this bottom margin; the rows added below use the
			// container's default parameters.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// 设置各个item之间的间距
			layoutParams.setMargins(0, 0, 0,
					getResources().getDimensionPixelSize(R.dimen.lable_margin_in_my_fragment));
			llDetailInfoContainer.addView(infoItemView, layoutParams);
			infoItemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(UserInfoActivity.this, MyCloudFileActivity.class);
					intent.putExtra("key_int", user.getId());
					startActivity(intent);
				}
			});
		}

		String identity = user.getIdentity();
		// Rendered as identity followed by the parameter in parentheses, e.g. "Student" and "2020"
		// become "Student(2020)".
		if (!StringUtil.isEmpty(identity))
			llDetailInfoContainer.addView(genInfoItemView(R.drawable.icon_user_info_identity, R.string.identity,
					identity + "(" + user.getUserIdentityParam() + ")"));

		String userEmail = user.getEmail();
		if (!StringUtil.isEmpty(userEmail))
			llDetailInfoContainer
					.addView(genInfoItemView(R.drawable.icon_user_info_email, R.string.email, userEmail));

		String college = user.getCollege();
		if (!StringUtil.isEmpty(college))
			llDetailInfoContainer.addView(genInfoItemView(R.drawable.icon_user_info_yuan, R.string.college,
					college));

		String specialty = user.getSpecialty();
		if (!StringUtil.isEmpty(specialty))
			llDetailInfoContainer.addView(genInfoItemView(R.drawable.icon_user_info_xi, R.string.specialty,
					specialty));

		String grade = user.getGrade();
		if (!StringUtil.isEmpty(grade))
			llDetailInfoContainer
					.addView(genInfoItemView(R.drawable.icon_user_info_ji, R.string.grade, grade));

		String clazz = user.getClazz();
		if (!StringUtil.isEmpty(clazz))
			llDetailInfoContainer.addView(genInfoItemView(R.drawable.icon_user_info_ban, R.string.clazz, clazz));

		// Only the last detail row gets the selector background; with no rows nothing is changed.
		if (llDetailInfoContainer.getChildCount() > 0) {
			llDetailInfoContainer.getChildAt(llDetailInfoContainer.getChildCount() - 1).setBackgroundResource(
					R.drawable.common_item_selector);
		}

		// 如果不是登录用户
		if (!isLoginUser()) {
			tvHeaderRight.setVisibility(View.VISIBLE);
			ivFollowState.setVisibility(View.VISIBLE);
			String isFollowed = user.getIsFollowed();
			if (isFollowed.equals("unfollow")) {
				ivFollowState.setImageResource(R.drawable.icon_user_info_unfollow);
			} else if (isFollowed.equals("havefollow")) {
				ivFollowState.setImageResource(R.drawable.icon_user_info_has_followed);
			} else if (isFollowed.equals("eachfollow")) {
				ivFollowState.setImageResource(R.drawable.icon_user_info_each_follow);
			}
		}

		// Listeners are attached here, after user is set, and only once across refreshes.
		if (!listenerHasInited)
			initListener();
	}

	/**
	 * Compares userId, so for a code-based lookup it compares -1 until the first fetch replaces
	 * the id.
	 */
	private boolean isLoginUser() {
		User loginUser = App.getCurrentUser();
		return userId == loginUser.getId();
	}

	/**
	 * Toggles blacklist membership on the server by user code, chosen from the current
	 * isInBlacklist flag.
	 */
	private void updateBlacklistStatus() {
		new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				if (user.isInBlacklist())
					BlacklistBiz.removeBlacklist(user.getCode());
				else
					BlacklistBiz.addBlacklist(user.getCode());
				return null;
			};

			@Override
			protected void onExecuteSucceeded(Void result) {
				// The local flag is flipped only after the server call succeeds, and the toast
				// reflects the new state.
				user.setInBlacklist(!user.isInBlacklist());
				if (user.isInBlacklist())
					App.Logger.t(UserInfoActivity.this, "已添加到黑名单");
				else
					App.Logger.t(UserInfoActivity.this, "已移出黑名单");

				// Broadcasts the changed user so that blacklist screens subscribed on EventBus can
				// update.
				EventBus.getDefault().post(new ManageBlacklistActivity.BlacklistChangeEvent(user));
			}
		}.execute();
	}
}
