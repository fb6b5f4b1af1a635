/*
 * Shows a user's servings grouped by type in an expandable list, with a flat search list that
 * replaces it while the search box has text. On creation the activity loads every serving for the
 * current user and optional app id in one request, keeps the result in allServingList, and derives
 * the group names and per-group lists from it. The header toggles between showing all servings and
 * only subscribed ones, and rebuilds the same group lists in place. Subscribe and unsubscribe
 * change the shared Serving objects, write the local store, post an update event and refresh the
 * rows; the activity's event handler swaps matching objects into both lists.
 */
package com.talnetec.ixvaren.ui.message.serving;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.ServingBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.ServingDao;
import com.talnetec.ixvaren.local.data.ServingMessageDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Serving;
import com.talnetec.ixvaren.model.ServingMessage;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateServingAndServingMessageEvent;
import com.talnetec.ixvaren.widget.window.ActionItem;
import com.talnetec.ixvaren.widget.window.CommonCategoryWindow;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ServingListActivity
        extends BaseHeaderActivity
        implements ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {
    /**
     * Full unfiltered load result; every element is cast to Serving elsewhere, so it must hold
     * only Serving objects, and it stays null until the load succeeds.
     */
    private List<BaseModel> allServingList = null;
    private String appId;

    /**
     * Distinct forType values, in the order each first appears in allServingList; its positions
     * are the group positions of the expandable list.
     */
    private List<String> groupList;
    /**
     * Parallel to groupList: entry i holds the servings shown under group i after the
     * all-or-subscribed filter.
     */
    private List<List<BaseModel>> curServingList;

    private ExpandableListView lv;
    private ServingExpandableAdapter adapter;

    private EditText edtSearch;
    private ListView forSearchLv;
    /**
     * Search hits, refilled in place on each text change so that forSearchAdapter, which was built
     * over this list, sees the new contents.
     */
    private List<BaseModel> forSearchServingList;
    private ServingAdapter forSearchAdapter;

    /**
     * True shows every serving, false only subscribed ones; it filters the group lists and picks
     * the header text.
     */
    private boolean isShowAll = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serving_list_1);
        // The mode defaults to showing all when the extra is missing; app_id may be null and is
        // passed to the load as it is.
        isShowAll = getIntent().getBooleanExtra("key_boolean", true);
        appId = getIntent().getStringExtra("app_id");
        setHeaderCenterTextRes(isShowAll ? R.string.all_serving : R.string.my_service);

        // Bounds must be set before setCompoundDrawables, which, unlike the intrinsic-bounds
        // variant, draws nothing for a drawable with empty bounds.
        Drawable arrowDrawable = getResources().getDrawable(R.drawable.show_category_arrow_selector);
        arrowDrawable.setBounds(0, 0, arrowDrawable.getMinimumWidth(), arrowDrawable.getMinimumHeight());
        tvHeaderCenter.setCompoundDrawables(null, null, arrowDrawable, null);
        tvHeaderCenter.setOnClickListener(this);
        init();
    }

    private void init() {
        lv = (ExpandableListView) findViewById(R.id.lv);
        lv.setOnGroupCollapseListener(this);
        lv.setOnGroupExpandListener(this);

        // 在搜索结果中使用的ListView
        forSearchLv = (ListView) findViewById(R.id.mlv_serving);
        edtSearch = (EditText) findViewById(R.id.edt_search);

        forSearchServingList = new ArrayList<>();
        forSearchAdapter = new ServingAdapter(forSearchServingList, this);
        forSearchLv.setAdapter(forSearchAdapter);


        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                search(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Loading runs last, after the list listeners and search adapter exist, because the
        // success callback sets the list adapter.
        getAllServing();
    }

    /**
     * An empty key shows the grouped list again and leaves the last search hits untouched; any
     * other key hides the grouped list and matches against the whole load, ignoring the
     * all-or-subscribed mode.
     */
    private void search(String key) {
        if (StringUtil.isEmpty(key)) {
            lv.setVisibility(View.VISIBLE);
            forSearchLv.setVisibility(View.GONE);
        } else {
            lv.setVisibility(View.GONE);
            forSearchLv.setVisibility(View.VISIBLE);

            forSearchServingList.clear();
            // Before the load finishes allServingList is null, so this loops over an empty list
            // and the search list shows nothing.
            for (BaseModel model : allServingList != null ? allServingList : new ArrayList<BaseModel>()) {
                Serving serving = (Serving) model;
                if (serving.isMatchingSearchKey(key)) {
                    forSearchServingList.add(model);
                }
            }
            forSearchAdapter.notifyDataSetChanged();
        }
    }

    private void getAllServing() {
        new BizDataAsyncTask<List<BaseModel>>(getSimpleLoadingView()) {
            @Override
            protected List<BaseModel> doExecute() throws ZYException, BizFailure {
                int currentPage = 0;
                String searchKey = "";
                // Page 0 with Integer.MAX_VALUE per page and an empty key asks for every serving
                // in one response, which the in-memory grouping and search rely on.
                int countPerPage = Integer.MAX_VALUE;

                return ServingBiz.retrieveServings(App.getCurrentUser().getId(),
                        true, currentPage, searchKey, countPerPage, appId, null);
            }

            @Override
            protected void onExecuteSucceeded(List<BaseModel> data) {
                // Group names must be built before the per-group lists, because the lists are
                // sized and indexed by groupList.
                allServingList = data;
                genGroupList();
                genCurrentServingList();
                adapter = new ServingExpandableAdapter(ServingListActivity.this, groupList, curServingList);
                lv.setAdapter(adapter);
            }
        }.execute();
    }

    private void genGroupList() {
        groupList = new ArrayList<>();
        for (BaseModel model : allServingList) {
            Serving serving = (Serving) model;
            String groupName = serving.getForType();
            // indexOf keeps names unique: forTypes A, B, A give groupList [A, B].
            if (groupList.indexOf(groupName) == -1) {
                groupList.add(groupName);
            }
        }
    }

    /**
     * The list of lists is created once, sized to groupList at that time; later calls only empty
     * and refill the existing inner lists.
     */
    private void genCurrentServingList() {

        if (curServingList == null) {
            // 初始化，有多少分组就有多少数据列表
            curServingList = new ArrayList<>();
            for (int i = 0; i < groupList.size(); i++) {
                List<BaseModel> servingListForGroup = new ArrayList<>();
                curServingList.add(servingListForGroup);
            }
        } else {
            // 清空list
            for (List<BaseModel> list : curServingList) {
                // Clearing in place keeps the same inner list objects that the adapter already
                // holds.
                list.clear();
            }
        }

        // With forTypes A, B, A for s1, s2, s3 and all shown, the result is [[s1, s3], [s2]]; with
        // only s2 subscribed it is [[], [s2]], so group A stays and shows a count of 0.
        for (BaseModel model : allServingList) {
            Serving serving = (Serving) model;
            // 先判断是否已订阅的
            if (isShowAll || serving.isSubscribed()) {
                // A serving whose type is not in groupList is skipped instead of indexing with -1.
                int groupIndex = groupList.indexOf(serving.getForType());
                if (groupIndex != -1) {
                    curServingList.get(groupIndex).add(serving);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.header_center:
                // 搜索模式的时候不显示分类
                if (!StringUtil.isEmpty(edtSearch.getText().toString())) {
                    // The category popup is not offered while the search box has text.
                    return;
                }

                showCategoryWindow(v);
                break;
        }
    }

    /**
     * Builds a two-item popup, all servings then my services, with the current mode marked as
     * selected.
     */
    private void showCategoryWindow(View v) {
        List<ActionItem> categoryList = new ArrayList<>();
        ActionItem allItem = new ActionItem(R.string.all_serving);
        allItem.setSelected(isShowAll);
        categoryList.add(allItem);
        ActionItem unreadItem = new ActionItem(R.string.my_service);
        unreadItem.setSelected(!isShowAll);
        categoryList.add(unreadItem);
        new CommonCategoryWindow(this, categoryList) {
            @Override
            public void onActionItemClick(int position) {
                switch (position) {
                    case 0:
                        // Choosing the mode already in force returns without touching the header
                        // or rebuilding the lists.
                        if (isShowAll) {
                            return;
                        }
                        isShowAll = true;
                        break;
                    case 1:
                        if (!isShowAll) {
                            return;
                        }
                        isShowAll = false;
                        break;
                }
                setHeaderCenterTextRes(isShowAll ? R.string.all_serving : R.string.my_service);
                // Before the load has produced an adapter only the header text changes; the load
                // later groups with the new mode.
                if (adapter == null) {
                    return;
                }
                // The groups are rebuilt and the shared inner lists refilled for the new mode, and
                // notifyDataSetChanged makes the list reread them.
                genGroupList();
                genCurrentServingList();
                adapter.notifyDataSetChanged();
            }
        }.show(v);
    }

    /**
     * Expanding or collapsing a group closes the soft keyboard opened by the search box.
     */
    @Override
    public void onGroupExpand(int groupPosition) {
        SoftInputUtil.hideSoftKeyboard(edtSearch);
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        SoftInputUtil.hideSoftKeyboard(edtSearch);
    }

    /**
     * Receives the event that subscribe and unsubscribe post, on the main thread, and replaces the
     * entry that equals the incoming serving, under the model's equals, in the search hits and in
     * the first group list holding it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInsertOrUpdateServingAndServingMessageEvent(InsertOrUpdateServingAndServingMessageEvent event) {
        Serving serving = event.getServing();
        if (serving == null) {
            return;
        }
        if (forSearchServingList != null) {
            int index = forSearchServingList.indexOf(serving);
            if (index != -1) {
                forSearchServingList.set(index, serving);
                if (forSearchAdapter != null) {
                    forSearchAdapter.notifyDataSetChanged();
                }
            }
        }

        // Before the first successful load there are no group lists and no adapter to refresh.
        if (curServingList == null) {
            return;
        }
        for (List<BaseModel> list : curServingList) {
            int index = list.indexOf(serving);
            if (index != -1) {
                list.set(index, serving);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Returning true asks the base activity to register this activity on EventBus so the
     * subscriber method above is called.
     */
    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }

    /**
     * Adapter over the group names and the parallel per-group lists; it keeps the list references
     * it was given and reads them each time the list asks.
     */
    private class ServingExpandableAdapter extends BaseExpandableListAdapter {

        private Context context;

        private List<String> groupList;
        private List<List<BaseModel>> dataList;

        public ServingExpandableAdapter(Context context,
                                        List<String> groupList,
                                        List<List<BaseModel>> dataList) {
            this.context = context;
            this.groupList = groupList;
            this.dataList = dataList;
        }

        @Override
        public int getGroupCount() {
            return groupList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The child count for a group is the size of its filtered inner list, so a
            // filtered-out group still appears with no children.
            return dataList.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupList.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return dataList.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions and hasStableIds returns false, so the list does not rely on
            // ids to track rows across changes.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Reuses a recycled row and its holder when one is given, inflating and caching views only
         * for new rows.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_serving_group, null);
                holder = new GroupViewHolder();
                holder.ivArrow = (ImageView) convertView.findViewById(R.id.iv_arrow);
                holder.tvGroupName = (TextView) convertView.findViewById(R.id.tv_group_name);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            String groupName = groupList.get(groupPosition);
            // The label appends the number of children now in the group, e.g. a group of three
            // servings shows its name followed by (3).
            String text = groupName + "(" + dataList.get(groupPosition).size() + ")";
            holder.tvGroupName.setText(text);

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_serving_1, null);
                holder = new ChildViewHolder();
                holder.ivServingLogo = (ImageView) convertView.findViewById(R.id.iv_serving_item_logo);
                holder.tvServingName = (TextView) convertView.findViewById(R.id.tv_serving_name);
                holder.tvSubCount = (TextView) convertView.findViewById(R.id.tv_sub_count);
                holder.tvOrgName = (TextView) convertView.findViewById(R.id.tv_org_name);
                holder.btnServing = (Button) convertView.findViewById(R.id.btn_serving_item_state);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }


            final Serving serving = (Serving) dataList.get(groupPosition).get(childPosition);
            // A serving with no logo URL gets the default image set directly, which also replaces
            // any image left from a recycled row.
            if (!StringUtil.isEmpty(serving.getLogo())) {
                LoadImageUtil.loadImage(context, serving.getLogo(),
                        R.drawable.default_serving_logo,
                        R.drawable.default_serving_logo,
                        holder.ivServingLogo);
            } else {
                holder.ivServingLogo.setImageResource(R.drawable.default_serving_logo);
            }

            holder.tvServingName.setText(serving.getName());
            holder.tvOrgName.setText(serving.getOrgName());
            // The count is wrapped in a font tag so it is drawn in its own color ahead of the
            // localized suffix; a subCount of 12 renders 12 followed by that suffix.
            holder.tvSubCount.setText(Html.fromHtml("<font color='#a91000'>" + serving.getSubCount() + "</font>" + context.getString(R.string.person_sub)));

            // Subscribed rows show the unsubscribe button, hidden with INVISIBLE, which keeps its
            // space, when canUnfollow is false; other rows always show subscribe.
            if (serving.isSubscribed()) {
                holder.btnServing.setBackgroundResource(R.drawable.btn_unsubscribe_selector);
                holder.btnServing.setText(R.string.tuiding);
                if (!serving.canUnfollow()) {
                    holder.btnServing.setVisibility(View.INVISIBLE);
                } else {
                    holder.btnServing.setVisibility(View.VISIBLE);
                }
            } else {
                holder.btnServing.setVisibility(View.VISIBLE);
                holder.btnServing.setBackgroundResource(R.drawable.btn_subscribe_selector);
                holder.btnServing.setText(R.string.dingyue);
            }

            // The button decides at click time from the serving's current flag, so a row refreshed
            // after a change calls the opposite action.
            holder.btnServing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (serving.isSubscribed()) {
                        unsubscribe(serving);
                    } else
                        subscribe(serving);
                }
            });
            // Tapping a subscribed row opens its messages and any other row opens its detail page,
            // each sent the serving under the serving extra.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (serving.isSubscribed()) {
                        Intent intent = new Intent(context, ServingMessageActivity1.class);
                        intent.putExtra("serving", serving);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, ServingDetailActivity.class);
                        intent.putExtra("serving", serving);
                        context.startActivity(intent);
                    }
                }
            });

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * Subscribes on the server, then updates the shared Serving object and the local store
         * before posting the change and refreshing the rows.
         */
        private void subscribe(final Serving serving) {
            new BizDataAsyncTask<ServingMessage>(getSimpleLoadingView()) {
                @Override
                protected ServingMessage doExecute() throws ZYException, BizFailure {
                    int userId = App.getCurrentUser().getId();
                    ServingDao servingDao = ServingDao.getInstance();
                    ServingMessageDao servingMessageDao = ServingMessageDao.getInstance();

                    int servingId = serving.getId();

                    // The serving is changed only after this call returns; a thrown ZYException or
                    // BizFailure leaves it and the local store as they were.
                    ServingMessage lastMessage = ServingBiz.subscribe(serving.getId(), userId);
                    serving.setSubscribed(true);
                    // The local count is incremented rather than reloaded, e.g. 12 becomes 13.
                    serving.setSubCount(serving.getSubCount() + 1);
                    if (lastMessage != null) {
                        serving.setLastMessage(lastMessage);
                        serving.setModifyTime(lastMessage.getMakeDate());
                        servingMessageDao.insertOrUpdateServingMessage(lastMessage, servingId);
                    }
                    // The serving is stored whether or not a last message came back; the message
                    // and modify time are set only when one did.
                    servingDao.insertOrUpdateServing(serving);


                    return lastMessage;
                }

                @Override
                protected void onExecuteSucceeded(ServingMessage data) {
                    // The event carries the changed serving and a null message; the activity's
                    // handler uses it to refresh its own lists, and other subscribers may react
                    // too.
                    EventBus.getDefault().post(new InsertOrUpdateServingAndServingMessageEvent(serving, null));
                    notifyDataSetChanged();
                }
            }.execute();
        }

        /**
         * Unsubscribes on the server and deletes the serving's messages and the serving itself
         * from the local store.
         */
        private void unsubscribe(final Serving serving) {
            new BizDataAsyncTask<ServingMessage>(getSimpleLoadingView()) {
                @Override
                protected ServingMessage doExecute() throws ZYException, BizFailure {
                    int userId = App.getCurrentUser().getId();
                    ServingDao servingDao = ServingDao.getInstance();
                    ServingMessageDao servingMessageDao = ServingMessageDao.getInstance();

                    int servingId = serving.getId();

                    // If the server call throws, the local deletes below are skipped and the
                    // success callback does not run.
                    ServingBiz.unSubscribe(serving.getId(), userId);
                    servingMessageDao.deleteServingMessages(servingId);
                    servingDao.deleteServing(servingId);

                    return null;
                }

                @Override
                protected void onExecuteSucceeded(ServingMessage data) {
                    // Unlike subscribe, the flag and count change only in the success callback,
                    // e.g. a count of 13 drops back to 12.
                    serving.setSubscribed(false);
                    serving.setSubCount(serving.getSubCount() - 1);

                    EventBus.getDefault().post(new InsertOrUpdateServingAndServingMessageEvent(serving, null));
                    notifyDataSetChanged();
                }
            }.execute();
        }

        /**
         * Caches the views of a group row on its tag so recycled rows skip findViewById.
         */
        private class GroupViewHolder {
            ImageView ivArrow;
            TextView tvGroupName;
        }

        /**
         * Caches the views of a serving row on its tag; getChildView overwrites every field's
         * content on each bind.
         */
        private class ChildViewHolder {
            ImageView ivServingLogo = null;
            TextView tvServingName = null;
            TextView tvSubCount = null;
            TextView tvOrgName = null;
            Button btnServing = null;
        }
    }
}
