/*
 * Shows the apps added to the home screen as a vertical stack of category sections, each a grid of
 * app icons. setup reads the added apps from the local ZyAppDao store. When the store holds any
 * apps it shows them and then merges a silent server refresh into them; otherwise it fetches the
 * full server list and keeps the apps flagged for first load. Every change to homeAppList ends in
 * buildAppData, which regroups the list by category into appMap and rebuilds llAppContainer from
 * it. Successful server loads post an OnPostUpdateAppListEvent on the default EventBus.
 */
package com.talnetec.ixvaren.ui.home;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.AppBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.api.biz.task.EasyLocalTask;
import com.talnetec.ixvaren.event.OnPostUpdateAppListEvent;
import com.talnetec.ixvaren.local.data.ZyAppDao;
import com.talnetec.ixvaren.model.ZyApp;
import com.talnetec.ixvaren.ui.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class HomeAppHelper1 {

    private TextView tvPromptApp;
    private Context context;
    private LinearLayout llAppContainer;
    /**
     * Per-category lists rebuilt from homeAppList on each buildAppData; genItem reads one list per
     * section, and its grid click handler keeps a reference to that list.
     */
    private Map<ZyApp.AppCategory, List<ZyApp>> appMap = new HashMap<ZyApp.AppCategory, List<ZyApp>>();
    /**
     * Apps on the home screen in display order; null until a load or onAddAppShortcurOk fills it,
     * and buildAppData iterates it, so it must be set before any rebuild.
     */
    private ArrayList<ZyApp> homeAppList;
    private ZyAppDao zyAppDao = ZyAppDao.getInstance();

    private boolean begingShowLocked;

    /**
     * The fragment's view must already contain the container and prompt views; the prompt text
     * also works as a retry button that starts a full server load.
     */
    public HomeAppHelper1(BaseFragment fragment) {
        this.context = fragment.getActivity();

        llAppContainer = (LinearLayout) fragment.findViewById(R.id.ll_app_container);
        tvPromptApp = (TextView) fragment.findViewById(R.id.tv_prompt_app);

        tvPromptApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retrieveAllApps();
            }
        });
    }

    /**
     * Starts the first load; call once the helper is constructed.
     */
    public void setup() {
        retrieveHomeApps();
    }

    /**
     * 添加应用快捷方式成功
     *
     * @param newAppList
     */
    public void onAddAppShortcurOk(List<ZyApp> newAppList) {
        // Creates the list if no load has filled it yet, then replaces its contents in place and
        // rebuilds the sections.
        if (homeAppList == null)
            homeAppList = new ArrayList<ZyApp>();
        homeAppList.clear();
        homeAppList.addAll(newAppList);
        buildAppData();
    }

    public void onUpdateWeiboNativeAppNewMsgCount() {
        // Rebuilds only when the home list holds an app equal to the shared native Weibo instance,
        // so its grid is redrawn.
        if (homeAppList != null && homeAppList.contains(ZyApp.getWeiboNativeAppInstance()))
            buildAppData();
    }

    /**
     * 添加应用区视图
     */
    private void setAppView(List<ZyApp.AppCategory> appCateogryList) {
        // Appends one section per category in the given order; buildAppData empties the container
        // first.
        for (ZyApp.AppCategory category : appCateogryList) {
            llAppContainer.addView(genItem(category));
        }
    }

    /**
     * 生成item的视图
     */
    private View genItem(final ZyApp.AppCategory category) {
        // Inflates one section, titles it with the category name and fills its grid from the
        // appMap entry for that category.
        View itemView = View.inflate(context,
                R.layout.item_home_app, null);

        TextView tvCategoryName = (TextView) itemView
                .findViewById(R.id.tv_category_name);
        tvCategoryName.setText(category.getName());

        GridView gvApp = (GridView) itemView.findViewById(R.id.gv_app);
        final List<ZyApp> appList = appMap.get(category);

        gvApp.setAdapter(new HomeAppAdapter1(context, appList));
        gvApp.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Clicks on grid cells past the end of the app list are ignored, so only real apps
                // receive onClickApp.
                if (position < appList.size())
                    appList.get(position).onClickApp(context);
            }
        });

        return itemView;
    }

    private void clearAppDataEditableStatus() {
        // Iterates homeAppList, so it must be non-null here.
        for (ZyApp app : homeAppList) {
            app.setEditable(false);
        }
    }

    private void clearAppDataShowLockedStatus() {
        for (ZyApp app : homeAppList) {
            app.setNeedShowLockedIcon(false);
        }
    }

    /**
     * 从本地接口获取已添加的应用列表
     */
    private void retrieveHomeApps() {
        new EasyLocalTask<Void, List<ZyApp>>() {
            @Override
            protected List<ZyApp> doInBackground(Void... params) {
                // Returns null when the store is empty, which onPostExecute answers with a full
                // server load; otherwise returns the apps marked as added.
                if (zyAppDao.getAppCount() > 0)
                    return zyAppDao.getAddedApps();
                else
                    return null;
            }

            @Override
            protected void onPostExecute(List<ZyApp> result) {
                super.onPostExecute(result);

                if (result == null) {
                    retrieveAllApps();
                } else {
                    tvPromptApp.setVisibility(View.GONE);
                    // The cast requires getAddedApps to return an ArrayList.
                    homeAppList = (ArrayList<ZyApp>) result;
                    buildAppData();

                    final View.OnClickListener onDeleteBtnClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The cell position is stored as a view tag; it is read at click time
                            // and used both to find the app in the background and to remove it
                            // from the list afterwards.
                            final int index = (Integer) v
                                    .getTag(R.string.convertview_clicklistener_tag);

                            new EasyLocalTask<Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... arg0) {
                                    ZyApp delApp = homeAppList.get(index);
                                    delApp.setAddedToHome(false);
                                    zyAppDao.insertOrUpdateOneApp(delApp);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    // The list change and rebuild happen on completion, after the
                                    // store already marks the app as not added.
                                    homeAppList.remove(index);

                                    buildAppData();

                                    App.Logger.t(context,
                                            R.string.remove_compount_app_to_more);
                                }

                            }.execute();

                        }
                    };

                    // The cached list is already on screen; the silent refresh then merges the
                    // server list into it.
                    retrieveAllAppsSilently();
                }

            }
        }.execute();
    }

    /**
     * 从远程接口获取应用列表
     */
    private void retrieveAllApps() {
        BizDataAsyncTask<List<ZyApp>> task = new BizDataAsyncTask<List<ZyApp>>() {

            @Override
            protected List<ZyApp> doExecute() throws ZYException,
                    BizFailure {
                List<ZyApp> serverAppList = null;

                // A ZYException or BizFailure from the server call ends doExecute before
                // homeAppList or the store is changed.
                serverAppList = AppBiz.retrieveAllAppsV1();

                // 获取首次需要添加到首页的应用列表
                homeAppList = new ArrayList<ZyApp>();
                // Only apps the server flags for first load go to the home list; they are marked
                // added before the whole server list is saved.
                for (ZyApp app : serverAppList) {
                    if (app.isNeedAddToHomeOnFirstLoaded()) {
                        app.setAddedToHome(true);
                        homeAppList.add(app);
                    }
                }

                zyAppDao.insertOrUpdateApps(serverAppList);

                return serverAppList;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                tvPromptApp.setText(R.string.loading_app_list);
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                super.onPostExecute(isSuccess);
                // On failure the prompt stays visible with a retry hint; clicking it calls
                // retrieveAllApps again.
                if (!isSuccess) {
                    tvPromptApp
                            .setText(R.string.load_app_list_failuer_click_reload);
                }
            }

            @Override
            protected void onExecuteSucceeded(List<ZyApp> result) {

                // Hides the prompt and draws the home list that doExecute built.
                tvPromptApp.setVisibility(View.GONE);
                buildAppData();
                final View.OnClickListener onDeleteBtnClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final int index = (Integer) v
                                .getTag(R.string.convertview_clicklistener_tag);

                        new EasyLocalTask<Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... arg0) {
                                ZyApp delApp = homeAppList.get(index);
                                delApp.setAddedToHome(false);
                                zyAppDao.insertOrUpdateOneApp(delApp);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                homeAppList.remove(index);

                                buildAppData();

                                App.Logger.t(context,
                                        R.string.remove_compount_app_to_more);
                            }

                        }.execute();

                    }
                };

                EventBus.getDefault().post(new OnPostUpdateAppListEvent());
            }

        };

        task.execute();
    }

    /**
     * 静默从远程接口获取应用列表，静默、即不显示提示获取失败之类的提示。一般是用在APP初次启动时， 加载完本地缓存列表后调用。
     */
    private void retrieveAllAppsSilently() {
        BizDataAsyncTask<List<ZyApp>> task = new BizDataAsyncTask<List<ZyApp>>(
                true) {
            // Copy of homeAppList taken on the main thread before the background work, so
            // doExecute merges into this copy instead of the shared field.
            private ArrayList<ZyApp> snapshot;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                snapshot = new ArrayList<ZyApp>(homeAppList);
            }

            @Override
            protected List<ZyApp> doExecute() throws ZYException,
                    BizFailure {
                // The local name shadows the field, so every reference below edits the snapshot.
                ArrayList<ZyApp> homeAppList = snapshot;
                List<ZyApp> serverAppList = null;

                serverAppList = AppBiz.retrieveAllAppsV1();

                // The stored list is read before clear() so apps known locally but not on the home
                // list can be told apart from new server apps.
                List<ZyApp> dbAppList = zyAppDao.getAllApps();

                // Empties the store; only apps written again below remain, so stored apps absent
                // from the server list are dropped.
                zyAppDao.clear();

                // Matching uses ZyApp equality. With a snapshot [A, B], a server list [A, C
                // locked, D, E] and a store holding A, B and E: A replaces its home entry, C and D
                // are appended, and E is only stored, giving [A, B, C, D]; the loop below drops B
                // and moves C to the front, so the result is [C, A, D].
                for (ZyApp newApp : serverAppList) {
                    int index = homeAppList.indexOf(newApp);
                    if (index != -1) {// 存在于当前已添加的应用列表中
                        newApp.setAddedToHome(true);
                        homeAppList.set(index, newApp);
                    } else {
                        if (newApp.isLocked()) {// 本地不存在，但是新的应用列表中包含，需要加入到列表中
                            newApp.setAddedToHome(true);
                            homeAppList.add(newApp);
                        } else {

                            int idx = dbAppList.indexOf(newApp);
                            if (idx == -1) {// 本地不存在、服务器存在，是系统推荐的应用。则添加到列表中
                                newApp.setAddedToHome(true);
                                homeAppList.add(newApp);
                            } else {
                                zyAppDao.insertOrUpdateOneApp(newApp);// 存在
                            }
                        }
                    }
                }

                Iterator<ZyApp> iterator = homeAppList.iterator();
                List<ZyApp> lockedList = new ArrayList<ZyApp>();

                while (iterator.hasNext()) {// 去除服务器已不存在的应用，并取出锁定的应用
                    ZyApp app = iterator.next();
                    if (!serverAppList.contains(app)) {// 服务器已不存在，则从列表中移除
                        iterator.remove();
                    } else if (app.isLocked()) {

                        lockedList.add(app);

                        iterator.remove();
                    }
                }

                // 锁定的应用排序后放在列表最前面
                Collections.sort(lockedList);

                // Locked apps, sorted by their natural ordering, go before all others; unlocked
                // apps keep their merged order.
                homeAppList.addAll(0, lockedList);

                // Writes the merged home list into the emptied store, alongside the unadded apps
                // saved in the loop above.
                zyAppDao.insertOrUpdateApps(homeAppList);

                // The result is the merged copy of the home list; onExecuteSucceeded puts it into
                // homeAppList on the main thread and rebuilds the views.
                return homeAppList;
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                super.onPostExecute(isSuccess);
            }

            @Override
            protected void onExecuteSucceeded(List<ZyApp> result) {
                // Replaces contents in place with the snapshot-derived list, so home changes made
                // while the refresh ran are overwritten.
                HomeAppHelper1.this.homeAppList.clear();
                HomeAppHelper1.this.homeAppList.addAll(result);

                buildAppData();

                EventBus.getDefault().post(new OnPostUpdateAppListEvent());

            }

        };

        task.execute();
    }

    /**
     * 将当前已添加的应用列表缓存
     */
    private void updateCompoundAppCache() {
        // Rewrites the stored rows for the current home list on a background task by deleting them
        // and inserting them again.
        new EasyLocalTask<Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                zyAppDao.deleteApps(homeAppList);
                zyAppDao.insertOrUpdateApps(homeAppList);
                return null;
            }

        }.execute();
    }

    /**
     * 将应用列表按分类分组缓存
     */
    private void buildAppData() {

        // A category first seen gets a new list; app order within a category follows homeAppList.
        appMap.clear();
        for (ZyApp app : homeAppList) {
            ZyApp.AppCategory category = app.getCategory();
            if (appMap.containsKey(category)) {
                appMap.get(category).add(app);
            } else {
                List<ZyApp> appList = new ArrayList<ZyApp>();
                appList.add(app);
                appMap.put(category, appList);
            }
        }

        // Copies the key set into a list so the categories can be sorted, since HashMap key order
        // is unspecified.
        List<Object> typeList = Arrays.asList(appMap.keySet().toArray());
        List<ZyApp.AppCategory> appCategories = new ArrayList<ZyApp.AppCategory>();
        for (Object obj : typeList) {
            appCategories.add((ZyApp.AppCategory) obj);
        }

        // AppCategory's natural ordering fixes the order of the sections.
        Collections.sort(appCategories);

        // Old sections are removed before new ones are added, so the container shows only the
        // current grouping.
        llAppContainer.removeAllViews();
        setAppView(appCategories);
    }

}
