/*
 * Home screen listing weibo posts, with the header title naming the user's current organization.
 * Cached posts are read in a background task, and only then, on the main thread, are weiboList and
 * the adapter created. That is why click and event handlers check adapter for null first. Tapping
 * the header opens a popup of organizations; choosing one updates the cached user and the local
 * cache, then empties or refills the shared weiboList. EventBus handlers on the main thread switch
 * the header arrow with the unread count and patch weiboList in place before notifying the
 * adapter.
 */
package com.talnetec.ixvaren.ui.home;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.OrganizationBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.api.biz.task.EasyLocalTask;
import com.talnetec.ixvaren.jobs.event.UpdateNewMessageCountEvent;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.WeiboDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.NewMessageCount;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.ui.BaseSensorHeaderActivity;
import com.talnetec.ixvaren.ui.home.event.InsertOrUpdateWeiboEvent;
import com.talnetec.ixvaren.ui.home.event.TransferWeiboEvent;
import com.talnetec.ixvaren.util.poll.PollHelper;
import com.talnetec.ixvaren.widget.window.ActionItem;
import com.talnetec.ixvaren.widget.window.CommonCategoryWindow;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 微博首页
 */
public class HomeActivity extends BaseSensorHeaderActivity {
    private static final boolean showOrgOperationView = false;
    /**
     * Resolved once, when the class loads, through the application context. The popup adds this
     * many pixels to its height and uses it as the divider's height.
     */
    private static final int ORG_WINDOW_DIVIDER_HEIGHT = App.getAppContext().getResources()
            .getDimensionPixelSize(R.dimen.org_window_divider_height);
    private HomeListView lvHome;
    private HomeAdapter1 adapter;
    /**
     * Shared with the adapter, so it is changed in place and then followed by
     * notifyDataSetChanged. It is null until loadCache finishes.
     */
    private List<BaseModel> weiboList;
    private List<Organization> orgList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setHeaderRightBgRes(R.drawable.icon_create_selector);
        // Picks the starting header arrow from the total unread weibo count across all
        // organizations.
        if (PollHelper.getInstance().getNewMessageCount().getAllWeiboCount() > 0) {
            setHeaderToNewMsgStyle();
        } else {
            setHeaderToCommonStyler();
        }
        // Header title clicks reach onClick below, which opens the organization popup.
        tvHeaderCenter.setOnClickListener(this);
        init();
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }

    private void init() {
        tvHeaderCenter.setText(App.getCurrentUser().getDefaultOrganization().getShortName());
        lvHome = (HomeListView) findViewById(R.id.lv_home);

        String appId = getIntent().getStringExtra("app_id");
        lvHome.setAppId(appId);
        // Starts in organization mode, the same operate type 10 that is set when an organization
        // is picked in the popup.
        lvHome.setOperateType(10);
        loadCache();
    }

    //是否papFace头部为普通样式，为true表示普通样式
    boolean headerIsCommonStyle;

    /**
     * 当有新的消息时，papFace头部的样式提示
     */
    private void setHeaderToNewMsgStyle() {
        headerIsCommonStyle = false;
        //红色箭头的样式
        Drawable d = getResources().getDrawable(R.drawable.bottom_arrow_in_home_list_with_red_pointer);
        // setCompoundDrawables draws with the drawable's current bounds, so without this the arrow
        // would have zero size and not appear.
        d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
        tvHeaderCenter.setCompoundDrawables(null, null, d, null);
    }

    /**
     * 没有新的消息时papFace的头部样式
     */
    private void setHeaderToCommonStyler() {
        headerIsCommonStyle = true;
        //普通箭头的样式
        Drawable d = getResources().getDrawable(R.drawable.bottom_arrow_in_home_list);
        // Same bounds step as in the new-message style, for the plain arrow.
        d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
        tvHeaderCenter.setCompoundDrawables(null, null, d, null);
    }

    private void loadCache() {
        new EasyLocalTask<Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                //当有新的组织（班级）消息时，先不将缓存中数据加载出来，等到点击新消息组织的时候，再从后台取数据。
                if (PollHelper.getInstance().getNewMessageCount()
                        .getWeiboCountByOrgId(AppConfig.OFFICIAL_ORG_ID)
                        != 0) {
                    // Whenever this branch runs, the list is empty, so the size check in
                    // onPostExecute fails and no auto refresh starts.
                    weiboList = new ArrayList<BaseModel>();
                } else {
                    weiboList = WeiboDao.getInstance().getWeiBoList();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The adapter and the fields are first set here on the main thread; click and
                // event handlers that run earlier skip the list update while the adapter is null.
                adapter = new HomeAdapter1(weiboList, HomeActivity.this);
                lvHome.setAdapter(adapter);
                //检测到当前组织有新消息时，自动刷新
                if (PollHelper.getInstance().getNewMessageCount()
                        .getWeiboCountByOrgId(App.getCurrentUser().getDefaultOrgId())
                        > 0 && weiboList.size() > 0) {
                    // Reached only when the default organization has unread posts and the list is
                    // non-empty, for example 3 unread and 20 cached posts. Posting defers
                    // refreshNew until after this callback and setAdapter have returned.
                    lvHome.post(new Runnable() {
                        @Override
                        public void run() {
                            lvHome.refreshNew();
                        }
                    });
                }
            }
        }.execute(new Void[0]);
    }

    //设置 ListView顶部中间位置的text。
    public void setHeaderCenter(String text) {
        tvHeaderCenter.setText(text);
    }

    @Override
    protected void onClickHeaderRight() {
        Intent intent = new Intent(HomeActivity.this, CreateWeiboActivity.class);
        // CreateWeiboActivity receives the current default organization id as the organization_id
        // extra.
        intent.putExtra("organization_id", App.getCurrentUser().getDefaultOrgId());
        startActivity(intent);
    }

    //点击列表头部弹出组织列表。
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.header_center) {
            //关闭列表中的异步网络请求任务
            lvHome.cancelRefreshTask();
            getOrgList();
        }
    }

    //显示用户的可选择组织列表
    private void getOrgList() {
        // The popup's items are fixed when it is shown. The background refresh rewrites orgList
        // and the cached user afterwards.
        showOrgListWindow(tvHeaderCenter);
        updateOrgsSliently(); // 静默更新组织列表
    }

    /**
     * Whether my-followed is showing is read from the header text, so that text also serves as the
     * mode state for the popup's click handling.
     */
    private void showOrgListWindow(View view) {

        //显示用户的可选择组织列表
        orgList = App.getCurrentUser().getOrganizations();

        //判断现在显示的是我关注的微博还是我的某个班级的微博。
        final boolean isSelectedMyFollowed = tvHeaderCenter.getText().toString()
                .equals(getString(R.string.my_followed));
        final List<Organization> orgs = new ArrayList<Organization>();
        // A copy, so item positions in the open popup keep matching orgs even if
        // updateOrgsSliently rewrites orgList meanwhile.
        orgs.addAll(orgList);
        List<ActionItem> actions = new ArrayList<ActionItem>();
        //PollHelper.getInstance().getNewMessageCount()获取一个对象，该对象包含一个map集合，该集合定义了各个组织的新消息组织id集。
        NewMessageCount newMessageCount =
                PollHelper.getInstance().getNewMessageCount();

        for (Organization org : orgs) {
            ActionItem item = new ActionItem(org.getShortName());
            // Each item shows that organization's unread count. The default organization is marked
            // selected unless my-followed is showing.
            item.setNewMsgCount(newMessageCount.getWeiboCountByOrgId(org.getId()));
            //用户没有选择我的关注
            if (!isSelectedMyFollowed && org.getId() == App.getCurrentUser()
                    .getDefaultOrgId()) {
                item.setSelected(true);
            }
            actions.add(item);
        }

        if (AppConfig.IS_WEIBO_ORG_CONTAINS_MY_FOLLOWED) {
            // Inserting at index 1 needs at least one organization in actions, and it shifts every
            // later organization down by one. With organizations A, B and C, the items are A,
            // my-followed, B, C.
            actions.add(1, new ActionItem(getString(R.string.my_followed)));
            if (isSelectedMyFollowed) {
                actions.get(1).setSelected(true);
            }
        }
        CommonCategoryWindow window = new CommonCategoryWindow(HomeActivity.this,
                actions, true) {

            @Override
            public void onActionItemClick(int position) {
                // Position 1 is the my-followed entry only while this flag is on. Choosing it
                // again while it is already shown does nothing; otherwise operate type 11 is set
                // and the list reloads.
                if (AppConfig.IS_WEIBO_ORG_CONTAINS_MY_FOLLOWED
                        && position == 1) {
                    if (isSelectedMyFollowed) {
                        return;
                    }
                    lvHome.setOperateType(11);
                    setHeaderCenterTextRes(R.string.my_followed);
                    lvHome.refreshNew();
                } else {
                    lvHome.setOperateType(10);
                    Organization newOrg;
                    // Maps an item position back to orgs. Position 0 is orgs[0], and each position
                    // from 2 up is one past its index, so tapping position 3 in A, my-followed, B,
                    // C picks orgs.get(2), which is C.
                    if (AppConfig.IS_WEIBO_ORG_CONTAINS_MY_FOLLOWED) {
                        if (position == 0) {
                            newOrg = orgs.get(position);
                        } else {
                            newOrg = orgs.get(position - 1);
                        }
                    } else {
                        newOrg = orgs.get(position);
                    }
                    // 如果当前选择的组织未作出改变 && 不是“我的关注”
                    if (App.getCurrentUser().getDefaultOrgId() == newOrg
                            .getId() && position != 0 && !isSelectedMyFollowed) {
                        // Reached only when the same organization is picked again at a position
                        // other than 0 while my-followed is not showing.
                        return;
                    }

                    // With a non-empty list, the pick becomes the cached user's default
                    // organization and is saved locally, with the server-modified flag cleared.
                    if (orgList.size() != 0) { // 组织列表不为空
                        int orgId = newOrg.getId();
                        App.updateCacheUser(orgList, orgId);
                        AppLocalCache.saveCurrentOrgId(orgId);
                        AppLocalCache.saveServerOrgIdModified(false);
                    }

                    tvHeaderCenter.setText(newOrg.getShortName());
                    // Before loadCache has finished there is no list to update, though the header
                    // already names the new organization.
                    if (adapter == null) {
                        return;
                    }
                    // 判断是否重新加载了页面
                    if (PollHelper.getInstance().getNewMessageCount()
                            .getWeiboCountByOrgId(newOrg.getId()) > 0) {
                        // The new organization has unread posts, so the list is emptied and a
                        // fresh adapter is set over it.
                        lvHome.setAdapter(adapter);
                        weiboList.clear();
                        adapter = new HomeAdapter1(weiboList, HomeActivity.this);
                        lvHome.setAdapter(adapter);
                    } else {
                        // No unread posts, so the list is refilled from the WeiboDao cache and the
                        // current adapter is notified.
                        weiboList.clear();
                        weiboList.addAll(WeiboDao.getInstance()
                                .getWeiBoList());
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            protected int measureWindowHeight() {
                int height = super.measureWindowHeight();
                // Adds room for one divider to the height the base class measures.
                return height + ORG_WINDOW_DIVIDER_HEIGHT;
            }

            @Override
            protected void setWindowView() {
                super.setWindowView();  //设置组织列表中每个组织的样式。
                if (AppConfig.IS_WEIBO_ORG_CONTAINS_MY_ORG_VIEW) {
                    View dividerView = View.inflate(HomeActivity.this,
                            R.layout.org_window_divider_view, null);
                    // The divider goes in as the third child of cacegoryContainer.
                    cacegoryContainer.addView(dividerView, 2,
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    ORG_WINDOW_DIVIDER_HEIGHT));
                }
            }

        };
        window.show(view);
    }


    /**
     * 静默更新我的组织列表
     */
    private void updateOrgsSliently() {
        // Fetches the organization list in the background. Every failure callback below is empty,
        // so on failure, timeout or no network, orgList and the cached user stay as they were.
        new BizDataAsyncTask<Object>() {

            @Override
            protected Object doExecute() throws ZYException, BizFailure {
                return OrganizationBiz.retrieveOrganizations();
            }

            @Override
            protected void onExecuteSucceeded(Object data) {
                // An existing list is refilled in place rather than replaced, so anything holding
                // that same list object sees the new organizations.
                if (orgList == null) {
                    orgList = (List<Organization>) data;
                } else {
                    orgList.clear();
                    orgList.addAll((List<Organization>) data);
                }
                // Hands the refreshed list to App.updateCacheUser.
                App.updateCacheUser(orgList);
            }

            @Override
            protected void onExecuteFailure(BizFailure e) {

            }

            @Override
            protected void onExecuteException(ZYException e) {

            }

            @Override
            protected void onOperationTimeout() {

            }

            @Override
            protected void onNetworkNotAvailable() {

            }

        }.execute(new Void[0]);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateNewMessageCountEvent(UpdateNewMessageCountEvent e) {

        //当有新的组织消息时，
        if (PollHelper.getInstance().getNewMessageCount().getAllWeiboCount() > 0) {
            // headerIsCommonStyle records which arrow is set, so the drawable is swapped only when
            // the unread state actually changes.
            if (headerIsCommonStyle)
                setHeaderToNewMsgStyle();
        } else {
            if (!headerIsCommonStyle)
                setHeaderToCommonStyler();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTransferWeiboEvent(TransferWeiboEvent event) {
        if (adapter == null) {
            return;
        }
        // Removal matches by Weibo.equals, and a post not in the list leaves it unchanged.
        weiboList.remove(event.getWeibo());
        adapter.notifyDataSetChanged();
    }

    //收到新增或更新微博事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInsertOrUpdateWeiboEvent(InsertOrUpdateWeiboEvent event) {
        Weibo weibo = event.getWeibo();

        //postEvent时应该传入有效值
        if (weibo == null || adapter == null)
            return;

        //因为这里是公司playFace，所以可以这样判断
        if (App.getCurrentUser().getDefaultOrg().getId() != weibo.getCompanyId()) {
            // Events for posts whose company id differs from the default organization's id are
            // ignored.
            return;
        }

        //已删除的微博从列表中移除，微博的插入数据库已在http请求中完成，这里只需ui手动刷新
        if (weibo.isDel()) {
            // Removal matches by Weibo.equals, so a deleted post that was never listed changes
            // nothing.
            weiboList.remove(weibo);

            adapter.notifyDataSetChanged();
        } else {
            // indexOf matches by Weibo.equals. A known post is replaced in place; an unknown one
            // is added at the top only for a publish-new operation and is otherwise ignored.
            int index = weiboList.indexOf(weibo);
            if (index == -1) {
                if (event.isPublishNewWeiboOperate()) {
                    //获得的新消息，直接加到列表头（数据库中是放在列表尾巴）
                    weiboList.add(0, weibo);
                }
            } else {
                weiboList.set(index, weibo);
            }
            // The adapter is notified even when an unknown post was ignored.
            adapter.notifyDataSetChanged();
        }
    }

}
