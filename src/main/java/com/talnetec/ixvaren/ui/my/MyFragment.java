/*
 * Main-tab fragment showing the signed-in user's header (avatar, name, signature and four counts)
 * above a list of profile items filled by ProfileItemHelper. Pull-down refresh fetches a
 * UserDetail through UserBiz.detail in a background task, caches the user, fills the header and
 * attaches the header click listeners the first time. The user field holds the last fetched or
 * cached user. Navigation clicks that need it do nothing while it is null. EventBus events refresh
 * the header after user edits and update the new-message prompts.
 */
package com.talnetec.ixvaren.ui.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.talnetec.ixvaren.api.biz.UserBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.jobs.event.UpdateNewMessageCountEvent;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.model.UserDetail;
import com.talnetec.ixvaren.ui.home.event.OnUpdateOneWeiboDraftEvent;
import com.talnetec.ixvaren.ui.main.BaseMainTabFragment;
import com.talnetec.ixvaren.ui.message.event.OnCurrentUserModifiedEvent;
import com.talnetec.ixvaren.ui.my.setting.MySettingActivity;
import com.talnetec.ixvaren.ui.my.util.ProfileItemHelper;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyFragment extends BaseMainTabFragment implements View.OnClickListener {

    private ImageView ivAvatar, ivSex;
    private TextView tvName, tvWeiboCount, tvFollowedCount, tvFollowerCount, tvFavoriteCount;
    private TextView tvSummary;
    private LinearLayout llItemContainer;
    private RelativeLayout rlUserInfo;
    private ProfileItemHelper itemHelper;
    private PullToRefreshScrollView pullToRefreshScrollView;
    /**
     * Ensures the header and count listeners are attached only once, on the first updateUserView.
     */
    private boolean listenerHasInited;
    private User user;
    /**
     * Non-null only while a fetch is running. It is used to drop overlapping refreshes and to
     * cancel the fetch in onDestroy.
     */
    private BizDataAsyncTask<UserDetail> task;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        // Starts the refresh display 200 ms after creation instead of calling
        // retrieveUserDetailById directly.
        pullToRefreshScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                pullToRefreshScrollView.setRefreshingFromStart();
            }
        }, 200);
    }

    private void initView() {
        ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
        ivSex = (ImageView) findViewById(R.id.iv_sex);
        tvName = (TextView) findViewById(R.id.tv_name);
        // Shows the cached name at once, before any fetch completes.
        tvName.setText(App.getCurrentUser().getUserName());
        rlUserInfo = (RelativeLayout) findViewById(R.id.ll_header);
        tvSummary = (TextView) findViewById(R.id.tv_summary);
        tvWeiboCount = (TextView) findViewById(R.id.tv_weibo_count);
        tvFollowedCount = (TextView) findViewById(R.id.tv_followed_count);
        tvFollowerCount = (TextView) findViewById(R.id.tv_follower_count);
        tvFavoriteCount = (TextView) findViewById(R.id.tv_favorite_count);


        pullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);

        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ScrollView> refreshView) {
                retrieveUserDetailById();
            }

            // Only pull-down is used, so pull-up does nothing.
            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ScrollView> refreshView) {

            }
        });
        pullToRefreshScrollView.getLoadingLayoutProxy().setLoadingDrawable(
                getResources().getDrawable(R.drawable.ic_progress_one));
        pullToRefreshScrollView.setScrollingWhileRefreshingEnabled(true);

        findViewById(R.id.tv_settings).setOnClickListener(this);
        findViewById(R.id.tv_portrait).setOnClickListener(this);

        // getNewMessageCount and onEventMainThread use itemHelper, so they depend on initView
        // having run.
        itemHelper = new ProfileItemHelper(getAct());
        llItemContainer = (LinearLayout) findViewById(R.id.ll_container);
        itemHelper.fillItemsView(llItemContainer);
    }

    private void initListener() {
        ivAvatar.setOnClickListener(this);
        rlUserInfo.setOnClickListener(this);
        findViewById(R.id.ll_weibo).setOnClickListener(this);
        findViewById(R.id.ll_followed).setOnClickListener(this);
        findViewById(R.id.ll_follower).setOnClickListener(this);
        findViewById(R.id.ll_favorite).setOnClickListener(this);
        findViewById(R.id.iv_qr).setOnClickListener(this);

        listenerHasInited = true;
    }

    /**
     * Requires user to be non-null. Callers check this, except onCurrentUserModifiedEvent, which
     * reads the cached user.
     */
    @SuppressWarnings("ConstantConditions")
    private void updateUserView() {
        String name = user.getUserName();
        String avatar = user.getFace();
        tvName.setText(name);
        // When the avatar is empty, the image view keeps whatever it showed before.
        if (!StringUtil.isEmpty(avatar)) {
            LoadImageUtil.loadImage(this, avatar,
                    R.drawable.user_center_avatar_default,
                    R.drawable.user_center_avatar_default,
                    ivAvatar);
        }

        String summary = user.getMood();
        tvSummary.setVisibility(View.VISIBLE);
        if (!StringUtil.isEmpty(summary)) {
            tvSummary.setText(summary);
        } else {
            tvSummary.setText(R.string.no_summary);
        }

        // The empty-string concatenation turns each count into text; passing an int to setText
        // would look it up as a string resource id.
        tvWeiboCount.setText(user.getWeiboCount() + "");
        tvFollowedCount.setText(user.getFollowingCount() + "");
        tvFollowerCount.setText(user.getFollowerCount() + "");
        tvFavoriteCount.setText(user.getFavCount() + "");

        // Listeners are attached only after user data first arrives, and never twice.
        if (!listenerHasInited) {
            initListener();
        }
    }

    private void retrieveUserDetailById() {
        // A refresh requested while one is running is ignored.
        if (task != null) {
            return;
        }

        task = new BizDataAsyncTask<UserDetail>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected UserDetail doExecute() throws ZYException, BizFailure {
                UserDetail detail = UserBiz.detail();
                user = detail != null ? detail.getUser() : null;
                if (detail != null && user != null) {
                    // Copies the default org id from the cached user into the fetched user before
                    // caching it, so replacing the cache keeps that value.
                    user.setDefaultOrgId(App.getCurrentUser().getDefaultOrgId());
                    App.updateCacheUser(user);
                }

                return detail;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // onPostExecute receives the success flag, so it runs on both outcomes. Clearing
                // task here allows the next pull, and onRefreshComplete stops the indicator.
                task = null;
                pullToRefreshScrollView.onRefreshComplete();
            }

            @Override
            protected void onExecuteSucceeded(UserDetail result) {
                // Takes user again from the result on the UI side, and updates the view only for a
                // non-null user.
                user = result != null ? result.getUser() : null;
                if (user != null) {
                    updateUserView();
                }
            }
        };
        task.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_avatar: // 显示头像
                if (user != null) {
                    Intent avatarIntent = new Intent(mainAct, ImageBrowserActivity.class);
                    ArrayList<AttachPic> avatarList = new ArrayList<>();
                    // The browser takes a list under "pics", so the single avatar is wrapped in a
                    // one-item list.
                    avatarList.add(new AttachPic(null, null, user.getFace()));
                    avatarIntent.putExtra("pics", avatarList);
                    mainAct.startActivity(avatarIntent);
                }
                break;
            case R.id.ll_weibo: // 跳到自己的微博列表
                if (user != null) {
                    Intent weiboIntent = new Intent(mainAct, UserWeiboActivity.class);
                    weiboIntent.putExtra("user", user);
                    mainAct.startActivity(weiboIntent);
                }
                break;

            case R.id.ll_followed: // 跳到自己的关注列表
                if (user != null) {
                    Intent followedIntent = new Intent(mainAct, FollowedActivity.class);
                    followedIntent.putExtra("user", user);
                    mainAct.startActivity(followedIntent);
                }
                break;

            case R.id.ll_follower: // 跳到自己的粉丝列表
                if (user != null) {
                    Intent followersIntent = new Intent(mainAct, FollowerActivity.class);
                    followersIntent.putExtra("user", user);
                    mainAct.startActivity(followersIntent);
                }
                break;

            case R.id.ll_favorite: // 跳到自己的收藏列表
                if (user != null) {
                    mainAct.startActivity(new Intent(mainAct, FavoriteWeiboActivity.class));
                }
                break;

            case R.id.ll_header: // 跳到用户的个人信息列表
                if (user != null) {
                    Intent detailInfoIntent = new Intent(mainAct, MyDetailInfoActivity.class);
                    mainAct.startActivity(detailInfoIntent);
                }
                break;

            case R.id.tv_settings: // 设置
                Intent settingIntent = new Intent(mainAct, MySettingActivity.class);
                mainAct.startActivity(settingIntent);
                break;
            case R.id.tv_portrait:
                Intent portraitIntent = new Intent(mainAct, MyPortraitActivity.class);
                mainAct.startActivity(portraitIntent);
                break;
            case R.id.iv_qr: // 二维码
                Intent qrIntent = new Intent(mainAct, MyQRActivity.class);
                mainAct.startActivity(qrIntent);
                break;
        }
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            // Cancels an unfinished fetch so its callbacks are not left running after the fragment
            // is destroyed.
            task.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }

    @Override
    protected int getContentViewID() {
        return R.layout.fragment_my;
    }

    /**
     * 需要固定定时刷新的数据，没有
     */
    @Override
    public void autoRefresh() {
    }

    @Override
    public int getNewMessageCount() {
        // Delegates to the helper that owns the profile item views.
        return itemHelper.getNewMessageCount();
    }

    /* EventBus监听器 **/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateOneWeiboDraftEvent(OnUpdateOneWeiboDraftEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCurrentUserModifiedEvent(OnCurrentUserModifiedEvent event) {
        // Reads the cache, which senders such as MyDetailInfoActivity's upload update before
        // posting this event.
        user = App.getCurrentUser();
        updateUserView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UpdateNewMessageCountEvent event) {
        // Only the item prompts are refreshed; the header is left unchanged.
        itemHelper.updateNewMsgPromptView();
    }
}
