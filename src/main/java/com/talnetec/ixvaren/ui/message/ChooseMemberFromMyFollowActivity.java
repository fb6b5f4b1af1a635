/*
 * Lets the user pick people they follow and then, depending on the action code in the starting
 * intent, create a personal-letter chat, add members to an existing one, share an app or weibo
 * item to them, or return them as @ mentions. Contacts come from the followed-user cache, or from
 * the server when a refresh is forced or the cache is empty, via retrieveContacts, which rebuilds
 * allMemberItemList as sorted category headers followed by their members. The adapter shows
 * curMemberItemList, which the search box filters and the letter bar scrolls through. Picks are
 * kept in curSelectedMemberItemList, mirrored by avatar views in the horizontal strip, and onClick
 * dispatches them to the per-action task.
 */
package com.talnetec.ixvaren.ui.message;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.android.utils.ActivityUtil;
import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.FriendsBiz;
import com.talnetec.ixvaren.api.biz.PersonalLetterBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.FollowedUserDao;
import com.talnetec.ixvaren.local.data.PLMsgDao;
import com.talnetec.ixvaren.local.data.PLMsgGroupDao;
import com.talnetec.ixvaren.model.AppBaseModel;
import com.talnetec.ixvaren.model.Employee;
import com.talnetec.ixvaren.model.OrgStructNode;
import com.talnetec.ixvaren.model.PLMessage;
import com.talnetec.ixvaren.model.PersonalLetter;
import com.talnetec.ixvaren.model.PersonalLetterStruct;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.MemberItemForChooseAdapter;
import com.talnetec.ixvaren.ui.message.event.CloseAboutPersonalLetterActivityEvent;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdatePlMsgGroupAndPlMsgEvent;
import com.talnetec.ixvaren.ui.message.pl.PersonalLetterListActivity;
import com.talnetec.ixvaren.ui.model.MemberItem;
import com.talnetec.ixvaren.util.ShareCommentDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 1.从创建私信组进入（ACTION_KEY:57）
 * 2.群聊中加人（ACTION_KEY:58）
 * 3.按分享进入（ACTION_KEY:59）
 * 4.按@进入（ACTION_KEY:60）
 * 在1、2种情况下，一些具体操作是不同的
 */
public class ChooseMemberFromMyFollowActivity extends BaseHeaderActivity implements View.OnClickListener {
    /**
     * Action code read from the intent in onCreate; onClick uses it to choose what the OK button
     * does.
     */
    private int action;

    /**
     * Each task field stays null until its operation is first started, so onDestroy cancels only
     * tasks that exist.
     */
    private BizDataAsyncTask<List<OrgStructNode>> updateContactsTask;
    private BizDataAsyncTask<PersonalLetterStruct> addMemberTask;
    private BizDataAsyncTask<PersonalLetterStruct> shareTask;
    private BizDataAsyncTask<PersonalLetterStruct> createPlMessageTask;

    private LinearLayout llSelectedMembers;
    private HorizontalScrollView hsSelectedMembers;
    private EditText edtSearch;
    private ListView lvMemberList;
    /**
     * Full list from the last load: every category header followed by its members, in sorted
     * category order.
     */
    private List<MemberItem> allMemberItemList = new ArrayList<MemberItem>();
    /**
     * List the adapter is bound to; searchMember and the load callback refill this same instance
     * in place and then notify the adapter, so it is never replaced.
     */
    private List<MemberItem> curMemberItemList = new ArrayList<MemberItem>();
    private MemberItemForChooseAdapter adapter;
    /**
     * Picked items in the order they were picked; the strip's avatar views sit in the same order,
     * which deleteSelectedMember relies on to remove the matching view by index.
     */
    private ArrayList<MemberItem> curSelectedMemberItemList = new ArrayList<MemberItem>();
    //拼音ActionBar相关变量
    private LinearLayout llPyActionBar;
    private TextView tvPyName;
    /**
     * Usable height of the letter bar in pixels, set once in initPyActionBar; divided among the
     * letters to get pyItemHeight.
     */
    private float pyActionBarHeight;
    private float pyItemHeight;
    private LinearLayout.LayoutParams pyItemLp;
    private PLMsgDao plMsgDao = PLMsgDao.getInstance();
    private PLMsgGroupDao plMsgGroupDao = PLMsgGroupDao.getInstance();
    private PLMessage plGroup;
    private List<Employee> allEmps;
    /**
     * Existing members of the group being extended, holding only their ids; set only in add mode,
     * and null in every other mode.
     */
    private ArrayList<Employee> plExistedEmps;
    /**
     * Category labels present in curMemberItemList, in list order; the letter bar shows one entry
     * per label.
     */
    private List<String> curExistYpList = new ArrayList<String>();

    private AppBaseModel appModel;
    private Weibo weibo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_member_from_my_follow);
        setHeaderRightTextRes(R.string.refresh);

        edtSearch = (EditText) findViewById(R.id.edt_search_member_key);
        llSelectedMembers = (LinearLayout) findViewById(R.id.ll_selected_members);
        hsSelectedMembers = (HorizontalScrollView) findViewById(R.id.hs_selected_members);
        lvMemberList = (ListView) findViewById(R.id.lv_member_list);
        registerListeners();
        Button btnOk = (Button) findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(this);

        initPyActionBar();

        Intent intent = getIntent();
        // A missing extra gives -1, which matches no action and ends in the exception below.
        action = intent.getIntExtra(AppConfig.ActionCode.ACTION_KEY, -1);

        if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_ADD) {
            plGroup = (PLMessage) intent.getSerializableExtra("pl_group");
            // In add mode the group's current members are recorded so the load callback can drop
            // them from the choices.
            ArrayList<User> members = plGroup.getMemberList();
            transPLMsgMembersToMemberItems(members);
        } else if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_CREATE) {
        } else if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_SHARE) {
            appModel = (AppBaseModel) intent.getSerializableExtra("key_app_base_model");
            weibo = (Weibo) intent.getSerializableExtra("weibo");
        } else if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_AT) {
        } else {
            throw new RuntimeException("you have not specified action when you start this activity!");
        }
        tvHeaderCenter.setText(R.string.my_followed);

        init();
    }

    private void init() {
        retrieveContacts(false);
    }

    private void registerListeners() {
        // While a search key is present the results contain no category headers, so the letter bar
        // is hidden; clearing the key shows it again and restores the full list.
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().trim().length() > 0) {
                    llPyActionBar.setVisibility(View.GONE);
                } else {
                    llPyActionBar.setVisibility(View.VISIBLE);
                }
                searchMember(s.toString().trim());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        lvMemberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent, View view, int position, long id) {
                // Positions index curMemberItemList, the list the adapter shows, so they stay
                // correct while a search filter is applied.
                MemberItem item = curMemberItemList.get(position);
                // Header rows cannot be picked; tapping a member row toggles it in or out of the
                // selection.
                if (!item.isCategory()) {
                    if (item.isSelected()) {
                        deleteSelectedMember(item);
                    } else {
                        addSelectedMember(item);
                    }
                }
            }
        });
    }

    @Override
    protected void onClickHeaderRight() {
        // Ignores the tap while a load is running, so two contact loads never overlap; otherwise
        // it forces a server refresh.
        if (getSimpleLoadingView().isLoading()) {
            return;
        }
        retrieveContacts(true);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_ok) {
            // Each OK path needs at least one pick; the uid builders also take a trailing or
            // leading comma off and would fail on an empty selection.
            if (curSelectedMemberItemList.size() == 0) {
                App.Logger.t(this, R.string.please_choose_dialog_members);
                return;
            }

            if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_CREATE) {
                createPlMessage();
            } else if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_ADD) {
                addMemberToPlMessage();
            } else if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_SHARE) {
                share();
            } else if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_AT) {
                at();
            }
        }
    }

    /**
     * Groups employees by category in a HashMap, sorts the keys, then emits a header item per
     * category followed by that category's members. For example, employees in categories "B", "A",
     * "B" give A-header, A1, B-header, B1, B2. New MemberItem objects are made on every load, so
     * the second loop puts back the previously picked objects, which carry the selected flag and
     * are the ones referenced by the strip.
     */
    private List<MemberItem> genMemberItemList() {
        List<MemberItem> memberItemList = new ArrayList<MemberItem>();
        Map<String, List<MemberItem>> categoryAndItems = new HashMap<String, List<MemberItem>>();
        String category = null;
        for (Employee emp : allEmps) {
            category = emp.getCategoryString();
            if (!categoryAndItems.containsKey(category)) {
                categoryAndItems.put(category, new ArrayList<MemberItem>());
                categoryAndItems.get(category).add(new MemberItem(emp));
            } else {
                categoryAndItems.get(category).add(new MemberItem(emp));
            }
        }

        Object[] categorysAray = categoryAndItems.keySet().toArray();
        ArrayList<String> categoryList = new ArrayList<String>();
        for (Object object : categorysAray) {
            categoryList.add((String) object);
        }
        Collections.sort(categoryList);

        for (String c : categoryList) {
            memberItemList.add(new MemberItem(c));
            memberItemList.addAll(categoryAndItems.get(c));
        }

        /**
         * 如果有选中的项目，传入"老"的Item，并替换。让每一次生成新的"老"Item生效
         */
        for (MemberItem oldItem : curSelectedMemberItemList) {
            // indexOf matches by equals, so a picked item is found among the fresh items only
            // through MemberItem's equality.
            int index = memberItemList.indexOf(oldItem);
            if (oldItem.isSelected() && index > -1) {
                memberItemList.set(index, oldItem);
            }
        }

        return memberItemList;
    }

    private void removeMyselfFromAllEmpList() {
        // The iterator's remove is used so entries can be dropped while walking the list without a
        // ConcurrentModificationException.
        Iterator<Employee> it = allEmps.iterator();
        while (it.hasNext()) {
            int uid = it.next().getId();
            if (uid == App.getCurrentUser().getId()) {
                it.remove();
            }
        }
    }

    private void addSelectedMember(MemberItem item) {
        /**
         * 选中人不能大于100
         */
        if (curSelectedMemberItemList.size() > 100) {
            App.Logger.t(this, R.string.choose_member_can_not_more_then_100);
            return;
        }
        item.setSelected(true);
        // The adapter is notified so the row redraws with its selected state.
        adapter.notifyDataSetChanged();
        curSelectedMemberItemList.add(item);
        View itemView = View.inflate(this, R.layout.item_selected_member, null);
        ImageView ivAvatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
        TextView tvName = (TextView) itemView.findViewById(R.id.tv_name);
        LoadImageUtil.loadImage(this, item.getEmployee().getUserface(), R.drawable.default_avatar, R.drawable.default_avatar, ivAvatar);
        tvName.setText(item.getEmployee().getName());
        itemView.setTag(item);
        // Inserting at childCount minus one keeps the strip's last child after every avatar, so
        // avatar views occupy indices 0 to n-1 in the same order as curSelectedMemberItemList.
        llSelectedMembers.addView(itemView, llSelectedMembers.getChildCount() - 1);

        /**
         * 对hs的宽度进行计算
         */
        int scrollX = llSelectedMembers.getWidth() + DensityUtil.dip2px(this, 50);
        hsSelectedMembers.smoothScrollTo(scrollX, 0);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag set above links the avatar back to its item, so tapping the avatar
                // removes that pick.
                MemberItem item = (MemberItem) v.getTag();
                deleteSelectedMember(item);
            }
        });
    }

    private void deleteSelectedMember(MemberItem item) {
        // The list index doubles as the view index because avatars are inserted in pick order
        // ahead of the strip's final child.
        int index = curSelectedMemberItemList.indexOf(item);
        curSelectedMemberItemList.remove(item);
        llSelectedMembers.removeViewAt(index);
        item.setSelected(false);
        adapter.notifyDataSetChanged();
    }

    protected void clearSelectedMemberView() {
        // A strip holding only its final child has nothing to clear.
        if (llSelectedMembers.getChildCount() == 1) {
            return;
        }
        // Always removes index 0, count minus one times, so the last child stays: with 4 children
        // the loop runs for i = 1, 2, 3 and removes three avatars.
        for (int i = 1, len = llSelectedMembers.getChildCount(); i < len; i++) {
            llSelectedMembers.removeViewAt(0);
        }
    }

    private void searchMember(String key) {
        // Before the first load finishes there is no adapter and nothing to filter.
        if (adapter == null) {
            return;
        }
        if (key.trim().equals("")) {
            curMemberItemList.clear();
            curMemberItemList.addAll(allMemberItemList);
            adapter.notifyDataSetChanged();
            return;
        }

        List<MemberItem> list = new ArrayList<MemberItem>();
        for (MemberItem item : allMemberItemList) {
            // Only member rows are tested, so headers never appear in search results; matching
            // itself is done by Employee.isMatched.
            if (!item.isCategory() && item.getEmployee().isMatched(key)) {
                list.add(item);
            }
        }
        curMemberItemList.clear();
        curMemberItemList.addAll(list);
        adapter.notifyDataSetChanged();
    }

    private void transPLMsgMembersToMemberItems(
            ArrayList<User> members) {
        plExistedEmps = new ArrayList<Employee>();
        for (User u : members) {
            // Only the id is carried into each Employee, so removing these from allEmps depends on
            // how Employee defines equality.
            plExistedEmps.add(new Employee(u.getId()));
        }
    }

    private void removePLMsgMemberItemsFromAllMemberItems() {
        for (Employee emp : plExistedEmps) {
            // List.remove drops one matching entry per call, using equals.
            allEmps.remove(emp);
        }
    }

    /**
     * 获取通讯录
     */
    private void retrieveContacts(final boolean update) {
        // doExecute runs off the UI thread and assigns allEmps; the success callback then reads
        // it, so allEmps is only filled once that callback runs.
        updateContactsTask = new BizDataAsyncTask<List<OrgStructNode>>(getSimpleLoadingView()) {

            @Override
            protected List<OrgStructNode> doExecute()
                    throws ZYException, BizFailure {
                int currentUserId = App.getCurrentUser().getId();
                FollowedUserDao dao = FollowedUserDao.getInstance();
                List<OrgStructNode> followedUsers = null;

                // A forced refresh always fetches from the server and rewrites the cache;
                // otherwise the cache is read and the server is contacted only when the cache is
                // empty.
                if (update) {
                    followedUsers = FriendsBiz.retrieveFollowedUsers(currentUserId, true);
                    dao.updateFollowedUserCache(followedUsers);
                    allEmps = dao.getEmployeeList();
                } else {
                    allEmps = dao.getEmployeeList();
                    if (allEmps.size() == 0) {
                        followedUsers = FriendsBiz.retrieveFollowedUsers(currentUserId, true);
                        dao.updateFollowedUserCache(followedUsers);
                        allEmps = dao.getEmployeeList();
                    }
                }

                // On a cache hit this returns null; the success callback ignores the result and
                // works from allEmps instead.
                return followedUsers;
            }

            @Override
            protected void onExecuteSucceeded(List<OrgStructNode> result) {
                // Order matters: the current user and existing group members are removed from
                // allEmps before items are generated, so neither can be picked.
                removeMyselfFromAllEmpList();
                if (plExistedEmps != null) {
                    removePLMsgMemberItemsFromAllMemberItems();
                }

                allMemberItemList.clear();
                allMemberItemList.addAll(genMemberItemList());

                curMemberItemList.clear();
                curMemberItemList.addAll(allMemberItemList);

                // The adapter is created once on the first load and bound to curMemberItemList;
                // later loads only notify it.
                if (adapter == null) {
                    adapter = new MemberItemForChooseAdapter(curMemberItemList, ChooseMemberFromMyFollowActivity.this);
                    lvMemberList.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                // Letters are rebuilt from the unfiltered list just copied into curMemberItemList.
                updatePyActionModule();
            }

            @Override
            protected void onExecuteException(ZYException e) {
                super.onExecuteException(e);
                // On error the list is redrawn with whatever data it already had, if an adapter
                // exists.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onExecuteFailure(BizFailure fail) {
                super.onExecuteFailure(fail);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        };
        updateContactsTask.execute();
    }

    /**
     * 拼音ActionBar相关
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("ClickableViewAccessibility")
    private void initPyActionBar() {
        llPyActionBar = (LinearLayout) findViewById(R.id.ll_py_action_bar);
        tvPyName = (TextView) findViewById(R.id.tv_py_name);
        // Height 0 with weight 1 makes each letter take an equal share of the bar's height.
        pyItemLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        pyItemLp.gravity = Gravity.CENTER;
        pyItemLp.weight = 1;

        /**
         * 158 为列表上方各控件所占的高度(dp)
         */
        int specialDeltaHeight = 158;
        // Screen height in pixels minus the dp height taken by controls above the list, converted
        // to pixels by DensityUtil.
        pyActionBarHeight = getWindowManager().getDefaultDisplay().getHeight() - DensityUtil.dip2px(this, specialDeltaHeight);

        llPyActionBar.setVisibility(View.VISIBLE);
        llPyActionBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Touch down shows the large letter label and the bar background; moves update
                    // the letter and list position; any other action, such as up or cancel,
                    // restores both.
                    case MotionEvent.ACTION_DOWN: {
                        updateView(event.getY());
                        tvPyName.setVisibility(View.VISIBLE);
                        llPyActionBar.setBackgroundResource(R.drawable.py_action_bar_bg);
                    }
                    break;
                    case MotionEvent.ACTION_MOVE: {
                        updateView(event.getY());
                    }
                    break;
                    default: {
                        /*
                         * 恢复ActionBar的样式
                         */
                        tvPyName.setVisibility(View.GONE);
                        llPyActionBar.setBackgroundResource(R.drawable.transparent_image);
                    }
                    break;
                }

                // Returning true consumes the touch so the bar keeps receiving the move events of
                // the same gesture.
                return true;
            }
        });
    }

    private void updatePyActionModule() {
        // The letter list must be rebuilt before the views and the per-letter height, since both
        // are derived from it.
        updateCurExistPyList();
        updatePyActionBarView();
        updatepyItemHeight();
    }

    private void updateCurExistPyList() {
        curExistYpList.clear();
        for (MemberItem item : curMemberItemList) {
            if (item.isCategory()) {
                curExistYpList.add(item.getCategoryName());
            }
        }
    }

    private void updatepyItemHeight() {
        // Float division: a 1000px bar holding 20 letters gives 50px per letter. With no letters
        // the result is infinity, so updateView computes index 0 and finds no label.
        pyItemHeight = (pyActionBarHeight) / curExistYpList.size();
    }

    private void updatePyActionBarView() {
        llPyActionBar.removeAllViews();
        for (String s : curExistYpList) {
            TextView tv = new TextView(this);
            tv.setText(s);
            tv.setTextSize(12);
            tv.setTextColor(0xFF88919D);
            tv.setPadding(7, 0, 7, 0);
            tv.setGravity(Gravity.CENTER);
            llPyActionBar.addView(tv, pyItemLp);
        }
    }

    private void updateView(float y) {
        // Truncating picks the slot that holds the touch: y=70 with 50px slots gives 1.4, which
        // becomes index 1. Indices beyond the last letter leave the label empty and do
        // nothing.
        int index = (int) (y / pyItemHeight);
        /*
         * 防越界
         */
        if (index < 0) {
            index = 0;
        }
        String pyLabel = "";
        if (index < curExistYpList.size()) {
            pyLabel = curExistYpList.get(index);
        }
        // The label keeps its previous text when the touch lands past the last letter.
        if (!pyLabel.equals("")) {
            tvPyName.setText(pyLabel);
        }

        int listScrollPos = -1;
        for (int i = 0; i < curMemberItemList.size(); i++) {
            MemberItem item = curMemberItemList.get(i);
            // Category names are unique keys from genMemberItemList, so at most one header
            // matches.
            if (item.isCategory() && item.getCategoryName().equals(pyLabel)) {
                listScrollPos = i;
            }
        }

        if (listScrollPos == -1) {
            return;
        }
        lvMemberList.setSelection(listScrollPos);
    }

    private void createPlMessage() {
        /**
         * 现在只有两种情况,不是一对一就是群聊(不管群里有多少人)
         */
        int mockGroupId = StringUtil.genMinusUniqueId();
        final PLMessage plGroup = new PLMessage(mockGroupId);
        plGroup.setGroupCacheId(mockGroupId);
        ArrayList<User> members = genSelectedUserList();
        plGroup.setMemberList(members);
        plGroup.setOrgId(App.getCurrentUser().getDefaultOrg().getIconID());
        plGroup.setOrgName(App.getCurrentUser().getDefaultOrg().getShortName());

        // With several picks a group chat is created on the server, stored locally, announced on
        // the EventBus, and then opened; a single pick opens a one-to-one chat immediately without
        // any server call.
        if (members.size() > 1) {
            plGroup.setType(PLMessage.MESSAGE_TYPE_MULTIPLE);
            createPlMessageTask = new BizDataAsyncTask<PersonalLetterStruct>(getSimpleLoadingView()) {
                @Override
                protected PersonalLetterStruct doExecute() throws ZYException, BizFailure {
                    PersonalLetterStruct data = PersonalLetterBiz
                            .createForPush(
                                    genSelectedUidsStringForCreatePLGroup(),
                                    App.getCurrentUser().getDefaultOrg().getIconID(),
                                    "",
                                    "[]",
                                    "[]",
                                    null
                            );
                    // This local variable shadows the plGroup field; the server's group replaces
                    // the field only in onExecuteSucceeded on the UI thread.
                    PLMessage plGroup = data.getPLMessage();
                    PersonalLetter pl = data.getPersonalLetter();
                    plGroup.setLastMessage(pl);

                    // Both the letter and the group are written to the local database before
                    // success is reported, so listeners of the event find them stored.
                    plMsgDao.insertOrUpdatePersonlLetter(pl);
                    plMsgGroupDao.insertOrUpdateOnePlMsgGroup(plGroup);

                    return data;
                }

                @Override
                protected void onExecuteSucceeded(PersonalLetterStruct data) {
                    ChooseMemberFromMyFollowActivity.this.plGroup = data.getPLMessage();
                    EventBus.getDefault().post(new InsertOrUpdatePlMsgGroupAndPlMsgEvent(data
                            .getPLMessage(), data.getPersonalLetter()));

                    Intent intent = new Intent(ChooseMemberFromMyFollowActivity.this, PersonalLetterListActivity.class);
                    intent.putExtra("pl_group", ChooseMemberFromMyFollowActivity.this.plGroup);
                    ActivityUtil.startActivity(ChooseMemberFromMyFollowActivity.this, intent);

                    // Finishing removes this picker, so going back from the chat does not return
                    // to it.
                    finish();
                }
            };
            createPlMessageTask.execute();
        } else {
            plGroup.setType(PLMessage.MESSAGE_TYPE_DUAL);
            Intent intent = new Intent(this, PersonalLetterListActivity.class);
            intent.putExtra("pl_group", plGroup);
            ActivityUtil.startActivity(this, intent);
            finish();
        }
    }

    protected void genMemberItemListWithSelectedItems() {
        for (MemberItem item : curSelectedMemberItemList) {
            if (allEmps.contains(item.getEmployee())) {
                allMemberItemList.remove(item);
                allMemberItemList.add(item);
            }
        }
    }

    /**
     * 生成对应的用于创建PL的UID字符串
     */
    private String genSelectedUidsStringForCreatePLGroup() {
        // Joins picked ids with commas and removes the trailing comma: ids 3 and 7 build "3,7,"
        // and return "3,7".
        String selectedUids = "";
        for (MemberItem item : curSelectedMemberItemList) {
            selectedUids += (item.getEmployee().getId() + ",");
        }
        return selectedUids.substring(0, selectedUids.length() - 1);
    }

    private void share() {
        /**
         * 弹出评论输入框
         */
        new ShareCommentDialog() {
            @Override
            public void onOK(String comment) {
                // The share request starts only after the user confirms the comment dialog.
                doShare(comment);
            }

        }.show(this, R.string.share_to_personal_letter);
    }

    private void at() {
        Intent intent = new Intent();
        // The picked items themselves are returned to the caller under "members".
        intent.putExtra("members", curSelectedMemberItemList);
        setResult(AppConfig.ResultCode.CHOOSE_AT_OK, intent);
        finish();
    }

    /**
     * 真正的分享操作
     */
    private void doShare(final String shareComment) {
        shareTask = new BizDataAsyncTask<PersonalLetterStruct>(getSimpleLoadingView()) {

            @Override
            protected PersonalLetterStruct doExecute()
                    throws ZYException, BizFailure {
                PersonalLetterStruct data = null;
                // An app model takes priority; the weibo is shared only when no app model was
                // passed in.
                if (appModel != null) {
                    data = PersonalLetterBiz.shareApp(buildShareUids(), shareComment, appModel);
                } else if (weibo != null) {
                    data = PersonalLetterBiz.shareWeibo(buildShareUids(), shareComment, weibo);
                }

                PLMessage plGroup = data.getPLMessage();
                PersonalLetter pl = data.getPersonalLetter();
                plGroup.setLastMessage(pl);

                // Stored locally before the event is posted on success, as in the other flows.
                plMsgGroupDao.insertOrUpdateOnePlMsgGroup(plGroup);
                plMsgDao.insertOrUpdatePersonlLetter(pl);

                return data;
            }

            @Override
            protected void onExecuteSucceeded(PersonalLetterStruct data) {
                EventBus.getDefault().post(new InsertOrUpdatePlMsgGroupAndPlMsgEvent(data.getPLMessage(), data.getPersonalLetter()));
                App.Logger.t(ChooseMemberFromMyFollowActivity.this, R.string.share_succeed);

                finish();
            }
        };
        shareTask.execute();
    }

    private String buildShareUids() {
        // Starts with a leading comma and strips the first and last characters: ids 3 and 7 build
        // ",3,7," and return "3,7".
        String uids = ",";
        for (MemberItem item : curSelectedMemberItemList) {
            uids += (item.getEmployee().getId() + ",");
        }
        uids = uids.substring(1, uids.length() - 1);
        return uids;
    }

    private void addMemberToPlMessage() {
        // The group type is captured before the task runs, because doExecute replaces plGroup with
        // the server's copy, whose type may differ.
        final int rawType = plGroup.getType();
        addMemberTask = new BizDataAsyncTask<PersonalLetterStruct>(
                getSimpleLoadingView()) {

            @Override
            protected PersonalLetterStruct doExecute()
                    throws ZYException, BizFailure {
                String selectedUids = genSelectedUidsForAddMemberToPLGroup(rawType);
                PersonalLetterStruct data = null;
                // A negative id marks a chat created locally but not on the server, so the members
                // are sent to create it; otherwise they are added to the existing group.
                if (plGroup.getGroupId() < 0) {
                    data = PersonalLetterBiz.createForPush(
                            selectedUids,
                            plGroup.getOrgId(),
                            "",
                            "[]",
                            "[]", null);
                } else {
                    data = PersonalLetterBiz.addMembersForPush(rawType,
                            plGroup.getOrgId(), plGroup.getGroupId(),
                            selectedUids);
                }
                PersonalLetter pl = data.getPersonalLetter();
                // The field is overwritten on the worker thread with the server's group; the
                // success callback passes this updated group on.
                plGroup = data.getPLMessage();
                plGroup.setLastMessage(pl);

                plMsgDao.insertOrUpdatePersonlLetter(pl);
                plMsgGroupDao.insertOrUpdateOnePlMsgGroup(plGroup);

                return data;
            }

            @Override
            protected void onExecuteSucceeded(PersonalLetterStruct data) {
                // For type 1 other personal-letter screens are told to close and a fresh list
                // screen opens on the new group, with CLEAR_TOP removing screens above an existing
                // instance; for type 2 listeners are told the group's members changed.
                if (rawType == 1) {
                    EventBus.getDefault().post(new CloseAboutPersonalLetterActivityEvent());
                    EventBus.getDefault().post(new InsertOrUpdatePlMsgGroupAndPlMsgEvent(
                            data.getPLMessage(), data.getPersonalLetter()));

                    Intent intent = new Intent(ChooseMemberFromMyFollowActivity.this,
                            PersonalLetterListActivity.class);
                    intent.putExtra("pl_group", plGroup);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if (rawType == 2) {
                    EventBus.getDefault().post(new InsertOrUpdatePlMsgGroupAndPlMsgEvent(
                            data.getPLMessage(), data.getPersonalLetter())
                            .setExtraAction(ExtraAction.PL_GROUP_CHANGE_MEMBER));
                }

                finish();
            }
        };
        addMemberTask.execute();
    }

    /**
     * 生成被选中的用户列表
     */
    private ArrayList<User> genSelectedUserList() {
        ArrayList<User> list = new ArrayList<User>();
        // Builds User objects from each pick's id, name and avatar to serve as the new chat's
        // member list.
        for (MemberItem item : curSelectedMemberItemList) {
            Employee emp = item.getEmployee();
            list.add(new User(emp.getId(), emp.getName(), emp
                    .getUserface()));
        }
        return list;
    }

    /**
     * 返回结果，格式为：uid1，uid2, ...
     */
    private String genSelectedUidsForAddMemberToPLGroup(int rawType) {
        String uids = "";
        for (MemberItem item : curSelectedMemberItemList) {
            uids += (item.getEmployee().getId() + ",");
        }
        // For type 1 the existing members are appended, so the server receives the full
        // membership: picks 5 with existing 2 and 9 give "5,2,9".
        if (rawType == 1) {
            for (Employee emp : plExistedEmps) {
                uids += (emp.getId() + ",");
            }
        }
        return uids.substring(0, uids.length() - 1);
    }

    // ------------------------ about Activity life cycle
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every task that was started so none keeps running for this activity after it is
        // destroyed.
        if (createPlMessageTask != null) {
            createPlMessageTask.cancel(true);
        }
        if (addMemberTask != null) {
            addMemberTask.cancel(true);
        }
        if (shareTask != null) {
            shareTask.cancel(true);
        }
        if (updateContactsTask != null) {
            updateContactsTask.cancel(true);
        }
    }
}
