/*
 * Shows all locally stored apps in a three-column grid grouped by category and lets the user
 * toggle each app's added-to-home flag. onCreate sets up the grid, then loadLocalAppList reads the
 * apps in a task, flattens them into header and app entries, and attaches the adapter with its
 * click handlers. Toggling changes the ZyApp objects held in allAppList, so onClickHeaderRight
 * collects the selection from that same list, rewrites the store and posts an event with the
 * selected apps before closing.
 */
package com.talnetec.ixvaren.ui.app.edit;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.EasyLocalTask;
import com.talnetec.ixvaren.local.data.ZyAppDao;
import com.talnetec.ixvaren.model.ZyApp;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.app.AppUtil;
import com.talnetec.ixvaren.ui.app.edit.adapter.AppEditAdapter;
import com.talnetec.ixvaren.ui.app.edit.adapter.AppEditSection;
import com.talnetec.ixvaren.ui.app.edit.adapter.decoration.GridSectionAverageGapItemDecoration;
import com.talnetec.ixvaren.ui.home.event.OnAddAppShortcutOkEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 编辑常用应用的Activity
 */
public class EditCommonAppActivity extends BaseHeaderActivity {
    /**
     * Holds the same ZyApp instances that the app entries in sectionList point to, so toggles made
     * through the list show up here.
     */
    private List<ZyApp> allAppList;
    /**
     * Flat list where each category header is followed by its apps; its indices are the positions
     * the click listeners receive.
     */
    private List<AppEditSection> sectionList;
    private RecyclerView rvAppList;
    private AppEditAdapter adapter;
    private ZyAppDao zyAppDao = ZyAppDao.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_common_app);
        setHeaderCenterTextRes(R.string.shortcut_add);
        setHeaderRightTextRes(R.string.ok);

        init();
        loadLocalAppList();
    }

    private void init() {
        rvAppList = (RecyclerView) findViewById(R.id.rv_app_list);
        // Three columns, matching the adapter, which sets each app cell's height to a third of the
        // screen width.
        rvAppList.setLayoutManager(new GridLayoutManager(this, 3));
        rvAppList.addItemDecoration(new GridSectionAverageGapItemDecoration(0.0F, 0.0F, 0.0F, 0.0F));
    }

    private void loadLocalAppList() {
        getSimpleLoadingView().show();

        new EasyLocalTask<Void, Void>() {
            @Override
            protected void onPreExecute() {
                getSimpleLoadingView().show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                allAppList = zyAppDao.getAllApps();
                HashMap<ZyApp.AppCategory, List<ZyApp>> appMap = AppUtil.groupingZyApps(allAppList);

                // HashMap iteration order is undefined, so keys are sorted to give a stable
                // section order. Arrays.sort needs AppCategory to be Comparable and throws on a
                // null key.
                Object[] keySet = appMap.keySet().toArray();
                Arrays.sort(keySet);
                sectionList = new ArrayList<>();
                for (Object key : keySet) {
                    ZyApp.AppCategory appCategory = (ZyApp.AppCategory) key;
                    // Since an app can belong to several categories, the same ZyApp may appear in
                    // more than one section.
                    sectionList.add(new AppEditSection(true, appCategory.getName()));
                    for (ZyApp app : appMap.get(appCategory)) {
                        sectionList.add(new AppEditSection(app));
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                getSimpleLoadingView().hide();
                adapter = new AppEditAdapter(R.layout.item_shortcut_add_app_app_item,
                        R.layout.item_shortcut_add_app_category, sectionList);
                adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(BaseQuickAdapter adapter, View view, int
                            position) {
                        // Header entries are ignored; app entries hand the click to the app
                        // itself.
                        AppEditSection section = sectionList.get(position);
                        if (section.isHeader)
                            return;

                        section.t.onClickApp(EditCommonAppActivity.this);
                    }
                });
                // Fires for the iv_mark view that the adapter registers as a child click target.
                adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                    @Override
                    public void onItemChildClick(BaseQuickAdapter adapter, View view,
                                                 int position) {
                        AppEditSection section = sectionList.get(position);
                        if (section.isHeader)
                            return;

                        ZyApp app = section.t;
                        // Only the in-memory flag changes here; nothing is saved until the
                        // header's right button is pressed.
                        app.setAddedToHome(!app.isAddedToHome());
                        // A full refresh is used because the toggled app may also appear under
                        // other categories.
                        adapter.notifyDataSetChanged();
                    }
                });
                rvAppList.setAdapter(adapter);
            }
        }.execute();
    }

    @Override
    protected void onClickHeaderRight() {
        getSimpleLoadingView().show();
        // Final so the task below can post it after saving.
        final ArrayList<ZyApp> selectedAppList = new ArrayList<>();
        for (ZyApp app : allAppList) {
            if (app.isAddedToHome()) {
                selectedAppList.add(app);
            }
        }

        new EasyLocalTask<Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The store is cleared before every app is reinserted with its current flags, so
                // reversing these two calls would wipe the saved apps.
                zyAppDao.clear();
                zyAppDao.insertOrUpdateApps(allAppList);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                getSimpleLoadingView().hide();
                // The event is posted only after the store write finishes, and it carries the
                // selected apps only.
                EventBus.getDefault().post(new OnAddAppShortcutOkEvent(selectedAppList));
                finish();
            }
        }.execute();

    }

}
