/*
 * Shows news channels as scrollable tabs over a ViewPager, with a panel for editing which channels
 * are selected. Once the activity exists, init binds the views and runs loadChannelCache1 in the
 * background. That task reads the saved selection from NewsfeedChannelDao and fetches the full
 * channel list from NewsfeedBiz1. On a first visit it picks the initial tabs; otherwise it merges
 * the server list into the saved selection. Results go into the shared fields channelList and
 * allChannelList, which the pager adapter, the edit view and its dismiss listener all read, and
 * any running tasks are cancelled in onDestroy.
 */
package com.talnetec.ixvaren.ui.newsfeed;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.android.view.loadingview.impl.LoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.NewsfeedChannelDao;
import com.talnetec.ixvaren.ui.main.BaseMainTabFragment;
import com.talnetec.ixvaren.ui.newsfeed.biz.NewsfeedBiz1;
import com.talnetec.ixvaren.ui.newsfeed.model.NewsfeedChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class NewsfeedFragment
        extends BaseMainTabFragment
        implements View.OnClickListener {
    private TabLayout tablayout;
    private ViewPager viewPager;
    private NewsfeedChannelEditView editChannelView;
    private NewsfeedChannelPagerAdapter adapter;
    private NewsfeedChannelDao newsfeedChannelDao;
    /**
     * Selected channels in tab order; the background tasks replace or mutate it, and every adapter
     * is built from it.
     */
    private List<NewsfeedChannel> channelList;
    /**
     * Every channel known, taken from the server or the DAO, passed to the edit view alongside
     * channelList.
     */
    private List<NewsfeedChannel> allChannelList;
    private LoadingView promptView;
    /**
     * Kept in a field only so onDestroy can cancel it.
     */
    private BizDataAsyncTask<Void> getAllChannelSilentlyTask;
    /**
     * 是否第一次获取分类
     */
    private boolean isFistGetAllChannel;
    private BizDataAsyncTask<Void> loadChannelCacheTask;

    /**
     * The DAO singleton is taken at construction, so it is ready before any task runs.
     */
    public NewsfeedFragment() {
        newsfeedChannelDao = NewsfeedChannelDao.getInstance();
    }

    @Override
    protected int getContentViewID() {
        return R.layout.fragment_newsfeed;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // init looks up views by id, so it runs here, once the content view is available, rather
        // than in the constructor.
        init();
    }

    private void init() {
        tablayout = (TabLayout) findViewById(R.id.tablayout_newsfeed);
        viewPager = (ViewPager) findViewById(R.id.viewpager_newsfeed);
        editChannelView = (NewsfeedChannelEditView) findViewById(R.id.edit_channel);
        editChannelView.setOnDismissListener(new NewsfeedChannelEditView.OnDismissListener() {
            @Override
            public void onDismiss(boolean isChannelChanged, NewsfeedChannel selectedChannel) {
                // The adapter is rebuilt only when the selection changed, so closing the panel
                // without edits keeps the current pages.
                if (isChannelChanged) {
                    adapter = new NewsfeedChannelPagerAdapter(getChildFragmentManager(),
                                                              channelList);
                    viewPager.setAdapter(adapter);
                    tablayout.setupWithViewPager(viewPager);
                }

                // A picked channel wins; with none picked, a changed list goes back to the first
                // tab and an unchanged list stays on its page.
                if (selectedChannel != null) {
                    viewPager.setCurrentItem(channelList.indexOf(selectedChannel));
                } else if (isChannelChanged) {
                    viewPager.setCurrentItem(0);
                }
            }
        });

        findViewById(R.id.iv_edit_channel).setOnClickListener(this);

        promptView = (LoadingView) findViewById(R.id.prompt_view);
        // Retry from the error prompt reruns the whole load.
        promptView.setOnReloadListener(new OnReloadListener() {
            @Override
            public void onReload() {
                loadChannelCache1();
            }
        });

        loadChannelCache1();
    }


    /**
     * 加载选中的标签
     */
    private void loadChannelCache() {
        // Unlike loadChannelCache1, the cached path here only reads the DAO, and the server sync
        // is left to getAllChannelSilently after the tabs are shown.
        new BizDataAsyncTask<Void>() {

            @Override
            protected void onPreExecute() {
                promptView.showForLoading();
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                // 先获取已选择的分类标签，如果用户是第一次打开该板块，则直接获取所有分类
                List<NewsfeedChannel> addedChannelList = newsfeedChannelDao.getAddedChannels();
                if (addedChannelList.size() == 0) {
                    isFistGetAllChannel = true;

                    // 标记为第一次获取分类列表，需要在UI呈现前获取分类列表，所以这里是同步的
                    List<NewsfeedChannel> allChannelList = NewsfeedBiz1.getAllChannels();
                    // Sorting uses NewsfeedChannel's natural order, so both the tab order and the
                    // stored order follow it.
                    Collections.sort(allChannelList);

                    channelList = new ArrayList<>();
                    for (NewsfeedChannel channel : allChannelList) {
                        // For example, server channels A (locked), B (display on first get) and C
                        // (neither) give tabs [A, B]; all three are saved, with A and B marked
                        // added.
                        if (channel.isLocked() || channel.needDisplayOnFirstGet()) {
                            channel.setHasAdded(true);
                            channelList.add(channel);
                        }
                    }
                    NewsfeedFragment.this.allChannelList = allChannelList;
                    // 保存用户选择和后台拿到的全部分类

                    newsfeedChannelDao.insertOrUpdateChannels(allChannelList);
                } else {
                    channelList = addedChannelList;
                    allChannelList = newsfeedChannelDao.getAllChannel();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // On a false result the super call is skipped and the error prompt is shown
                // instead.
                if (result) {
                    super.onPostExecute(result);
                    promptView.hide();
                } else {
                    promptView.showForError();
                }
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                adapter = new NewsfeedChannelPagerAdapter(getChildFragmentManager(), channelList);
                viewPager.setAdapter(adapter);
                tablayout.setupWithViewPager(viewPager);
                tablayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                viewPager.setCurrentItem(0);


                // After a first fetch the lists are already fresh from the server, so no sync is
                // needed.
                if (!isFistGetAllChannel) {
                    getAllChannelSilently();
                } else {
                    editChannelView.setup(channelList, allChannelList);
                }
            }
        }.execute();
    }


    /**
     * Fetches the server list without any prompt and merges it into the selected channels, then
     * rebuilds the pager.
     */
    private void getAllChannelSilently() {
        getAllChannelSilentlyTask = new BizDataAsyncTask<Void>() {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                List<NewsfeedChannel> newChannelList = NewsfeedBiz1.getAllChannels();

                allChannelList = newChannelList;
                // The table is cleared and rewritten. Unselected channels are written one by one
                // below, and the selected ones in bulk at the end, so it ends up holding just the
                // server's channels.
                newsfeedChannelDao.clear();

                for (NewsfeedChannel channel : newChannelList) {
                    // indexOf relies on NewsfeedChannel equality; the server instance replaces the
                    // saved one at the same position, which keeps the order but refreshes its
                    // fields.
                    int index = channelList.indexOf(channel);
                    if (index != -1) {
                        channel.setHasAdded(true);
                        channelList.set(index, channel);
                    } else {
                        // A locked channel not yet selected is forced into the selection.
                        if (channel.isLocked()) {
                            channel.setHasAdded(true);
                            channelList.add(channel);
                        } else {
                            newsfeedChannelDao.insertOrUpdateOneChannel(channel);
                        }
                    }
                }

                // 去掉已被删除的标签
                Iterator<NewsfeedChannel> iter = channelList.iterator();
                while (iter.hasNext()) {
                    NewsfeedChannel channel = iter.next();
                    if (!newChannelList.contains(channel)) {
                        iter.remove();
                    }
                }

                Collections.sort(channelList);
                newsfeedChannelDao.insertOrUpdateChannels(channelList);
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // The edit view is set up after the super call whatever the result, using the
                // lists as they stand.
                editChannelView.setup(channelList, allChannelList);
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                adapter = new NewsfeedChannelPagerAdapter(getChildFragmentManager(), channelList);
                viewPager.setAdapter(adapter);
                tablayout.setupWithViewPager(viewPager);
                tablayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                viewPager.setCurrentItem(0);
            }
        };
        getAllChannelSilentlyTask.execute();
    }


    /**
     * 加载选中的标签
     */
    public void loadChannelCache1() {
        loadChannelCacheTask = new BizDataAsyncTask<Void>() {

            @Override
            protected void onPreExecute() {
                promptView.showForLoading();
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                // 先获取已选择的分类标签，如果用户是第一次打开该板块，则直接获取所有分类
                List<NewsfeedChannel> addedChannelList = newsfeedChannelDao.getAddedChannels();

                // No saved selection means a first visit; the steps match loadChannelCache's
                // first-run branch.
                if (addedChannelList.size() == 0) {
                    // 第一次获取分类列表，需要在UI呈现前获取分类列表，所以这里是同步的
                    List<NewsfeedChannel> allChannelList = NewsfeedBiz1.getAllChannels();

                    Collections.sort(allChannelList);

                    channelList = new ArrayList<>();
                    for (NewsfeedChannel channel : allChannelList) {
                        if (channel.isLocked() || channel.needDisplayOnFirstGet()) {
                            channel.setHasAdded(true);
                            channelList.add(channel);
                        }
                    }

                    NewsfeedFragment.this.allChannelList = allChannelList;
                    // 保存用户选择和后台拿到的全部分类
                    newsfeedChannelDao.insertOrUpdateChannels(allChannelList);

                } else {
                    channelList = addedChannelList;
                    // These cached values are set before the server call, so if that call throws,
                    // the failure branch of onPostExecute can still show them.
                    allChannelList = newsfeedChannelDao.getAllChannel();

                    List<NewsfeedChannel> newChannelList = NewsfeedBiz1.getAllChannels();

                    // From here on the merge matches getAllChannelSilently: the server list
                    // replaces the cached one, and the DAO is cleared and rewritten.
                    allChannelList = newChannelList;
                    newsfeedChannelDao.clear();

                    for (NewsfeedChannel channel : newChannelList) {
                        int index = channelList.indexOf(channel);
                        if (index != -1) {
                            channel.setHasAdded(true);
                            channelList.set(index, channel);
                        } else {
                            if (channel.isLocked()) {
                                channel.setHasAdded(true);
                                channelList.add(channel);
                            } else {
                                newsfeedChannelDao.insertOrUpdateOneChannel(channel);
                            }
                        }
                    }

                    // 去掉已被删除的标签
                    Iterator<NewsfeedChannel> iter = channelList.iterator();
                    while (iter.hasNext()) {
                        NewsfeedChannel channel = iter.next();
                        if (!newChannelList.contains(channel)) {
                            iter.remove();
                        }
                    }
                    Collections.sort(channelList);
                    newsfeedChannelDao.insertOrUpdateChannels(channelList);

                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    super.onPostExecute(result);
                    promptView.hide();

                    editChannelView.setup(channelList, allChannelList);

                } else {
                    // Null lists mean nothing was ever loaded, so only the error prompt can be
                    // shown. Otherwise the cached lists are displayed, and an adapter is built
                    // only if none exists yet, so tabs already on screen are kept.
                    if (channelList == null || allChannelList == null) {
                        promptView.showForError();
                    } else {
                        if (adapter == null) {
                            adapter = new NewsfeedChannelPagerAdapter(getChildFragmentManager(),
                                                                      channelList);
                            viewPager.setAdapter(adapter);
                            tablayout.setupWithViewPager(viewPager);
                            tablayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                            viewPager.setCurrentItem(0);
                        }
                        editChannelView.setup(channelList, allChannelList);
                        promptView.hide();
                    }
                }
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                adapter = new NewsfeedChannelPagerAdapter(getChildFragmentManager(), channelList);
                viewPager.setAdapter(adapter);
                tablayout.setupWithViewPager(viewPager);
                tablayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                viewPager.setCurrentItem(0);

            }
        };
        loadChannelCacheTask.execute();
    }

    @Override
    public void autoRefresh() {

    }

    @Override
    public void onClick(View v) {
        // The panel opens only once setup has run, so before the channels load a tap does nothing.
        if (v.getId() == R.id.iv_edit_channel) {
            if (editChannelView.hasSetuped()) {
                editChannelView.show();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Both fields stay null until their task is first created, hence the checks before
        // cancelling.
        if (loadChannelCacheTask != null) {
            loadChannelCacheTask.cancel(true);
        }
        if (getAllChannelSilentlyTask != null) {
            getAllChannelSilentlyTask.cancel(true);
        }

        super.onDestroy();
    }
}
