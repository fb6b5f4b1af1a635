/*
 * Lets the user pick members from recent contacts, from a stack of category-browsing fragments or
 * from a user search, then acts on the picked members according to the action code in the
 * launching intent. That action can start a private-letter conversation, add members to an
 * existing group, share an app, weibo or text, return mentions to the caller, or forward a
 * message. All selection state lives in curSelectedMemberItemList, which is shared by reference
 * with the adapters. Each add or remove refreshes the horizontal selected strip, the top
 * fragment's list, the recent-contact list and the count on the OK button. Server calls run in
 * BizDataAsyncTask, store their results through the local DAOs, post EventBus events and then
 * finish the activity.
 */
package com.talnetec.ixvaren.ui.message.pl;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.android.utils.ActivityUtil;
import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.PersonalLetterBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.api.biz.task.EasyLocalTask;
import com.talnetec.ixvaren.local.data.PLMsgDao;
import com.talnetec.ixvaren.local.data.PLMsgGroupDao;
import com.talnetec.ixvaren.local.data.RecentlyContactDao;
import com.talnetec.ixvaren.model.AppBaseModel;
import com.talnetec.ixvaren.model.Employee;
import com.talnetec.ixvaren.model.OneStepRelationMessage;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.model.PLMessage;
import com.talnetec.ixvaren.model.PersonalLetter;
import com.talnetec.ixvaren.model.PersonalLetterStruct;
import com.talnetec.ixvaren.model.Struct;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.contacts.ContactAdapterInTab;
import com.talnetec.ixvaren.ui.contacts.model.ContactsSearchCategory;
import com.talnetec.ixvaren.ui.message.event.CloseAboutPersonalLetterActivityEvent;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdatePlMsgGroupAndPlMsgEvent;
import com.talnetec.ixvaren.ui.message.fragment.NodeFragment;
import com.talnetec.ixvaren.ui.message.fragment.SearchUserFragment;
import com.talnetec.ixvaren.ui.model.MemberItem;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.ShareCommentDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CreateMessageActivity extends BaseHeaderActivity {
    /**
     * Container that showNextFragment adds each NodeFragment into, stacked above the
     * recent-contact list.
     */
    private static final int FRAGMENT_CONTAINER_ID = R.id.fl_fragemnt_container;

    private TextView tvOk;
    private ListView lvContact;
    private ContactAdapterInTab adapter;
    private List<User> recentContactList;
    /**
     * Action code read from the intent extra in onCreate, or -1 when the extra is absent; it
     * selects both the header title and what the OK button does.
     */
    private int action;
    private TextView tvAllSelect;

    /**
     * Members already in the group, replaced by the group's member list in the add-members case.
     * It starts as an empty list so the filtering loop in getRecentContact also works for the
     * other actions.
     */
    private ArrayList<User> plExistedUserList = new ArrayList<User>();
    /**
     * Stack of the fragments pushed by showNextFragment. The last element is the visible one and
     * is the only fragment refreshed, select-all'd or queried.
     */
    private List<NodeFragment> fragmentCache = new ArrayList<>();
    /**
     * Shared by reference with SelectedMembersAdapter and ContactAdapterInTab, so changing this
     * list and calling notifyDataSetChanged is how those views update. Each item's selected flag
     * is kept in step with membership here.
     */
    private ArrayList<MemberItem> curSelectedMemberItemList = new ArrayList<>();
    private SelectedMembersAdapter selectedMembersAdapter;
    private RecyclerView rvSelectedMembers;
    private PersonalLetter personalLetter;
    private OneStepRelationMessage oneStepRelationMessage;
    private AppBaseModel appModel;//用于分享应用
    private Weibo weibo;//用于分享微博
    private BizDataAsyncTask<PersonalLetterStruct> addMemberTask;
    private PLMsgDao plMsgDao = PLMsgDao.getInstance();
    private PLMsgGroupDao plMsgGroupDao = PLMsgGroupDao.getInstance();
    private BizDataAsyncTask<PersonalLetterStruct> createPlMessageTask;
    private BizDataAsyncTask<PersonalLetterStruct> shareTask;
    private String sharedContent;
    /**
     * Group passed in for the add-members action. addMemberToPlMessage overwrites it with the
     * group returned by the server.
     */
    private PLMessage plGroup;

    @Override
    protected int getHeaderViewRes() {
        return R.layout.create_message_header;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_message);
        setHeaderRightTextRes(R.string.cancel);

        Intent intent = getIntent();
        // -1 is used when the extra is missing.
        action = intent.getIntExtra(AppConfig.ActionCode.ACTION_KEY, -1);
        // The action codes must match the codes checked in onClick,
        // updateSelectedMember and showAllSelectView, or OK does nothing for that action.
        if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_ADD) {
            plGroup = (PLMessage) intent.getSerializableExtra("pl_group");
            // The add-members action needs a "pl_group" extra; without it this line throws a
            // NullPointerException.
            plExistedUserList = plGroup.getMemberList();
            setHeaderCenterTextRes(R.string.add_members);
        } else if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_CREATE) {
            setHeaderCenterTextRes(R.string.quick_action_send_msg);
        } else if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_SHARE) {
            setHeaderCenterTextRes(R.string.share);
            appModel = (AppBaseModel) intent.getSerializableExtra("key_app_base_model");
            weibo = (Weibo) intent.getSerializableExtra("weibo");
            sharedContent = intent.getStringExtra("key_string");
        } else if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_AT) {
            setHeaderCenterTextRes(R.string.add_at);
        } else if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_TRANSPOND) {
            personalLetter = (PersonalLetter) intent.getSerializableExtra("personal_letter");
        }else if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_TRANSPOND_ONESTEPRELATION) {
            oneStepRelationMessage = (OneStepRelationMessage) intent.getSerializableExtra("one_step_relation");
        }

        // Runs after the extras are read because getRecentContact filters against
        // plExistedUserList.
        init();
    }

    @Override
    protected void onClickHeaderRight() {
        finish();
    }

    private void init() {
        // The selected strip scrolls horizontally and is backed by the same list object that the
        // rest of the screen mutates.
        rvSelectedMembers = (RecyclerView) findViewById(R.id.rv_selected_members);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvSelectedMembers.setLayoutManager(llm);
        selectedMembersAdapter = new SelectedMembersAdapter(this, curSelectedMemberItemList);
        rvSelectedMembers.setAdapter(selectedMembersAdapter);

        selectedMembersAdapter.setOnItemClickListener(new SelectedMembersAdapter.OnItemClickListener() {
            @Override
            public void itemClickLstener(View view, int position) {
                // position indexes the strip, which mirrors curSelectedMemberItemList. Clearing
                // the flag lets the other lists draw the member as unchecked.
                MemberItem removed = curSelectedMemberItemList.remove(position);
                removed.setSelected(false);

                selectedMembersAdapter.notifyDataSetChanged();
                // Only the visible fragment is refreshed; fragments lower in the stack pick up the
                // change when they are shown again.
                if (fragmentCache.size() > 0)
                    (fragmentCache.get(fragmentCache.size() - 1)).getAdapter().notifyDataSetChanged();
                // adapter is created asynchronously in getRecentContact, so it can still be null
                // if a chip is tapped early.
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                // The button reads plain OK when nothing is selected; with 3 members it shows
                // group_ok formatted with 3.
                if (curSelectedMemberItemList.size() == 0) {
                    tvOk.setText(R.string.ok);
                } else {
                    tvOk.setText(getString(R.string.group_ok, curSelectedMemberItemList.size()));
                }
            }
        });

        // The activity itself handles clicks for OK, select-all, the search row and the category
        // items, all routed through onClick.
        tvOk = (TextView) findViewById(R.id.btn_ok);
        tvOk.setOnClickListener(this);

        lvContact = (ListView) findViewById(R.id.lv_contact);

        tvAllSelect = (TextView) findViewById(R.id.tv_all);
        tvAllSelect.setOnClickListener(this);

        // The header is added here, before getRecentContact sets the adapter, because older
        // ListView versions refuse addHeaderView after setAdapter.
        setHeaderView();
        getRecentContact();
    }

    /**
     * Builds the list header: one row item per search category, with a spacer inflated between
     * groups. For two groups of 3 and 2 categories this gives 3 items, a spacer, then 2 items.
     */
    private void setHeaderView() {
        LinearLayout headerContainer = (LinearLayout) View.inflate(this, R.layout.contacts_fragment_list_view_header, null);
        LinearLayout categoryContainer = (LinearLayout) headerContainer.findViewById(R.id.ll_category_container);
        // Each inner list is a group of categories shown together, without spacers inside it.
        List<List<ContactsSearchCategory>> lists = ContactsSearchCategory.getCategoryListGroup();

        List<ContactsSearchCategory> perCategoryList;
        for (int i = 0; i < lists.size(); i++) {
            perCategoryList = lists.get(i);

            if (i != 0)
                categoryContainer.addView(View.inflate(this, R.layout.contacts_fragment_list_view_header_item_space, null));

            for (int j = 0; j < perCategoryList.size(); j++)
                categoryContainer.addView(genHeaderViewItem(perCategoryList.get(j)));

        }

        ((TextView) headerContainer.findViewById(R.id.tv_search_user)).setHint(R.string.search_user);
        // Tapping the search row opens SearchUserFragment through onClick.
        headerContainer.findViewById(R.id.ll_search_user).setOnClickListener(this);

        lvContact.addHeaderView(headerContainer);
    }

    private View genHeaderViewItem(ContactsSearchCategory category) {
        // The view id comes from the category so that onClick's switch can route it. The tag
        // carries the category object that onClick reads back.
        View item = View.inflate(this, R.layout.contacts_fragment_list_view_header_item, null);
        item.setBackgroundResource(category.getItemBgId());
        item.setId(category.getItemViewId());
        item.setTag(category);
        ((ImageView) item.findViewById(R.id.iv_item_icon)).setImageResource(category.getIconId());

        ((TextView) item.findViewById(R.id.tv_item_name)).setText(category.getNameId());
        item.setOnClickListener(this);
        // Padding of 15dp horizontally and 5dp vertically, converted to pixels for this screen's
        // density.
        int px15 = DensityUtil.dip2px(this, 15);
        int px5 = DensityUtil.dip2px(this, 5);
        item.setPadding(px15, px5, px15, px5);
        return item;
    }

    @Override
    public void onClick(View view) {
        // Single click handler for the header buttons, the category items, the search row,
        // select-all and OK.
        switch (view.getId()) {
            case R.id.header_right://header右侧的按钮，本页为取消
                finish();
                break;
            case R.id.item_find_stu_by_course:
            case R.id.item_find_stu_by_class:
            case R.id.item_find_tec_by_college:
            case R.id.item_find_tec_by_dept:
            case R.id.item_find_from_same_class:
            case R.id.item_find_from_my_roommates:
            case R.id.item_find_from_my_colleague:
            case R.id.item_find_from_my_fellows:
            case R.id.item_find_from_my_teacher:
                // Each category item opens a root NodeFragment keyed by the category's key as
                // find_type.
                ContactsSearchCategory category = (ContactsSearchCategory) view.getTag();
                Bundle args = new Bundle();
                args.putString("find_type", category.getKey());
                showNextFragment(args, new NodeFragment());
                break;
            case R.id.item_find_from_follow_and_group://从关注和多人会话中选择
                Bundle args2 = new Bundle();
                // The follow-and-group entry starts from a Struct built with null, null and true
                // instead of a find_type.
                args2.putSerializable("struct", new Struct(null, null, true));
                showNextFragment(args2, new NodeFragment());
                break;
            case R.id.ll_search_user:
                showNextFragment(null, new SearchUserFragment());
                break;
            case R.id.tv_all://全选按钮
                // The label text acts as the toggle state. This assumes a fragment is on the
                // stack, which holds because tv_all is shown only by showAllSelectView after a
                // push and is hidden again on each pop.
                if (getString(R.string.select_all).equals(tvAllSelect.getText().toString())) {
                    (fragmentCache.get(fragmentCache.size() - 1)).selectAll();
                    tvAllSelect.setText(R.string.deselect_all);
                } else {
                    (fragmentCache.get(fragmentCache.size() - 1)).deselectAll();
                    tvAllSelect.setText(R.string.select_all);
                }
                break;
            case R.id.btn_ok://确定按钮
                // An empty selection only shows a toast. The id-string builders below rely on
                // this, because with no items they would cut characters from an empty or
                // one-character string.
                if (curSelectedMemberItemList.size() == 0) {
                    App.Logger.t(this, R.string.please_choose_dialog_members);
                    return;
                }
                // Dispatches on the action from onCreate. An action matching none of these
                // branches makes OK do nothing.
                if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_CREATE)
                    createPlMessage();
                else if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_ADD)
                    addMemberToPlMessage();
                else if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_SHARE)
                    share();
                else if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_AT)
                    at();
                else if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_TRANSPOND)
                    transpondPersonalLetter();
                else if(action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_TRANSPOND_ONESTEPRELATION)
					transpondOneStepRelationMessage();
                break;
            case R.id.header_left:
                // The header back button goes through the same path as the system back key.
                doBack();
                break;
        }

    }

    /**
     * Loads recent contacts from the local DAO off the UI thread, then drops anyone already in the
     * group and installs the list adapter.
     */
    private void getRecentContact() {
        new EasyLocalTask<Void, List<User>>() {

            @Override
            protected List<User> doInBackground(Void... params) {
                return RecentlyContactDao.getInstance().getContactList();
            }

            @Override
            protected void onPostExecute(List<User> users) {
                for (User u : plExistedUserList) {
                    // List.remove(Object) uses User.equals, so existing members are dropped only
                    // if equals matches the DAO's User objects.
                    users.remove(u);
                }
                recentContactList = users;
                // The adapter gets the shared selection list, so rows show the same checked state
                // as the fragments and the strip.
                adapter = new ContactAdapterInTab(CreateMessageActivity.this, recentContactList, curSelectedMemberItemList);
                lvContact.setAdapter(adapter);
            }
        }.execute();
    }

    /**
     * Hands the selected MemberItems back to the caller under "members" with result code
     * CHOOSE_AT_OK, without any server call.
     */
    private void at() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("members", curSelectedMemberItemList);
        setResult(AppConfig.ResultCode.CHOOSE_AT_OK, resultIntent);
        finish();
    }

    /**
     * Forwards the given personal letter to every selected member in one call. Selected ids 7 and
     * 12 become "7,12".
     */
    private void transpondPersonalLetter() {
        final int messageId = personalLetter.getMessageId();

        StringBuffer sb = new StringBuffer();
        for (MemberItem m : curSelectedMemberItemList) {
            sb.append(m.getEmployee().getId() + ",");
        }
        // Drops the trailing comma; the OK check guarantees at least one id was appended.
        sb.deleteCharAt(sb.length() - 1);
        final String userIds = sb.toString();
        System.out.println(sb);
        new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                // The empty third argument marks an ordinary letter, in contrast to
                // "oneStepRelation" in the method below.
                PersonalLetterBiz.forwardMessage(messageId, userIds, "");
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                App.Logger.t(CreateMessageActivity.this, "转发成功");
                // The activity finishes only on success; on failure it stays open with the
                // selection intact.
                CreateMessageActivity.this.finish();
            }

        }.execute();
    }
    
    /**
     * Same flow as transpondPersonalLetter, for a one-step relation message.
     */
    private void transpondOneStepRelationMessage() {
        // The message id is cast to int before being passed to forwardMessage.
        final int relationMessageId = (int)oneStepRelationMessage.getMessageId();

        StringBuffer sb = new StringBuffer();
        for (MemberItem m : curSelectedMemberItemList) {
            sb.append(m.getEmployee().getId() + ",");
        }
        sb.deleteCharAt(sb.length() - 1);
        final String userIds = sb.toString();
        System.out.println(sb);
        new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                PersonalLetterBiz.forwardMessage(relationMessageId, userIds, "oneStepRelation");
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                App.Logger.t(CreateMessageActivity.this, "转发成功");
                CreateMessageActivity.this.finish();
            }

        }.execute();
    }

    /**
     * Pushes a fragment onto the stack with a listener that drills down. Tapping a struct inside
     * it pushes another NodeFragment carrying that struct and find_type, so browsing deeper grows
     * fragmentCache by one each time. args may be null, as for the search fragment.
     */
    public void showNextFragment(Bundle args, NodeFragment fragment) {
        fragment.setArguments(args);
        fragment.setOnClickStructListener(new NodeFragment.onClickStructListener() {
            @Override
            public void onClickStruct(Struct struct, String findType) {
                Bundle args = new Bundle();
                args.putString("find_type", findType);
                args.putSerializable("struct", struct);
                showNextFragment(args, new NodeFragment());
            }
        });

        FragmentManager fragmentMgr = getSupportFragmentManager();
        FragmentTransaction ft = fragmentMgr.beginTransaction();
        ft.setCustomAnimations(R.anim.right_to_left, R.anim.left_to_right, R.anim.right_to_left, R.anim.left_to_right);
        // add rather than replace keeps lower fragments in the container, so doBack only has to
        // remove the top one.
        ft.add(FRAGMENT_CONTAINER_ID, fragment);

        // 本页的返回按钮在fragmentCache不为空时，显示返回箭头和文字，且没有背景
        if (fragmentCache.size() == 0) {
            tvHeaderLeft.setText(R.string.back);
            Drawable drawable = getResources().getDrawable(R.drawable.btn_return_white_selector);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvHeaderLeft.setCompoundDrawables(drawable, null, null, null);
            tvHeaderLeft.setBackgroundDrawable(null);
        }

        // Added to the cache before commit so the new fragment counts as the top one at once for
        // refreshes and select-all.
        fragmentCache.add(fragment);
        ft.commit();
    }

    /**
     * Pops the top fragment, or finishes the activity when the stack is already empty. When the
     * last fragment goes, the header left button returns to its plain style.
     */
    private void doBack() {
        if (fragmentCache.size() == 0) {
            finish();
            return;
        }

        FragmentManager fragmentMgr = this.getSupportFragmentManager();
        FragmentTransaction ft = fragmentMgr.beginTransaction();
        ft.setCustomAnimations(R.anim.right_to_left, R.anim.left_to_right, R.anim.right_to_left, R.anim.left_to_right);
        ft.remove(fragmentCache.get(fragmentCache.size() - 1));
        // The cache entry is removed together with the fragment so that index size() - 1 keeps
        // pointing at the visible fragment.
        fragmentCache.remove(fragmentCache.size() - 1);

        if (fragmentCache.size() == 0) {
            tvHeaderLeft.setText("");
            tvHeaderLeft.setCompoundDrawables(null, null, null, null);
            tvHeaderLeft.setBackgroundResource(R.drawable.btn_return_white_1_selector);
        }

        ft.commit();
        // Hidden after each pop; only showAllSelectView shows it again, and it reads the new top
        // fragment when it does.
        tvAllSelect.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through doBack so it pops fragments before leaving the
        // screen.
        doBack();
    }

    /**
     * Returns the live list itself, not a copy, so callers see and affect the shared selection.
     */
    public ArrayList<MemberItem> getCurSelectedMemberItemList() {
        return curSelectedMemberItemList;
    }

    public ArrayList<User> getPlExistedUserList() {
        return plExistedUserList;
    }

    /**
     * Toggles a member. indexOf uses MemberItem.equals, so an equal item from another list counts
     * as already selected. When creating and multi-person conversations are not allowed, the first
     * add starts the conversation at once.
     */
    public void updateSelectedMember(MemberItem memberItem) {
        int pos = curSelectedMemberItemList.indexOf(memberItem);
        if (pos != -1) {
            deleteSelectedMember(memberItem);
        } else {
            addSelectedMember(memberItem);

            if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_CREATE && !CommonOperation.canCreateMultimpleConversation()) {
                createPlMessage();
            }
        }
    }

    private void addSelectedMember(MemberItem member) {
        // Refuses once 499 members are selected, so the list never grows past 499.
        if (curSelectedMemberItemList.size() >= 499) {
            App.Logger.t(this, R.string.out_of_500);
            return;
        }

        member.setSelected(true);
        curSelectedMemberItemList.add(member);
        selectedMembersAdapter.notifyDataSetChanged();
        // Scrolls to the newest chip so the member just added is visible.
        rvSelectedMembers.scrollToPosition(selectedMembersAdapter.getItemCount() - 1);
        if (fragmentCache.size() > 0) {
            (fragmentCache.get(fragmentCache.size() - 1)).getAdapter().notifyDataSetChanged();
        }
        // Unlike the chip listener, this has no null check, so it relies on getRecentContact
        // having already set the adapter.
        adapter.notifyDataSetChanged();

        if (curSelectedMemberItemList.size() == 0) {
            tvOk.setText(R.string.ok);
        } else {
            tvOk.setText(getString(R.string.group_ok, curSelectedMemberItemList.size()));
        }

    }

    private void deleteSelectedMember(MemberItem member) {
        // remove(Object) matches by equals, as indexOf does in updateSelectedMember.
        curSelectedMemberItemList.remove(member);
        selectedMembersAdapter.notifyDataSetChanged();
        rvSelectedMembers.scrollToPosition(selectedMembersAdapter.getItemCount() - 1);
        member.setSelected(false);
        if (fragmentCache.size() > 0) {
            (fragmentCache.get(fragmentCache.size() - 1)).getAdapter().notifyDataSetChanged();
        }
        adapter.notifyDataSetChanged();

        if (curSelectedMemberItemList.size() == 0) {
            tvOk.setText(R.string.ok);
        } else {
            tvOk.setText(getString(R.string.group_ok, curSelectedMemberItemList.size()));
        }
    }

    /**
     * 发起私信会话（单人或多人）
     */
    private void createPlMessage() {
        // The locally generated id serves as both message id and group cache id for the new group
        // object.
        int plGroupCacheId = StringUtil.genMinusUniqueId();
        final PLMessage plGroup = new PLMessage(plGroupCacheId);
        plGroup.setGroupCacheId(plGroupCacheId);

        ArrayList<User> userList = genSelectedUserList();
        plGroup.setMemberList(userList);

        final Organization curOrg = App.getCurrentUser().getDefaultOrg();
        plGroup.setOrgId(curOrg.getId());
        plGroup.setOrgName(curOrg.getShortName());
        // With several members the group is created on the server first. With one member a
        // dual-type group is opened locally and nothing is sent yet.
        if (userList.size() > 1) {
            plGroup.setType(PLMessage.MESSAGE_TYPE_MULTIPLE);

            createPlMessageTask = new BizDataAsyncTask<PersonalLetterStruct>(getSimpleLoadingView()) {
                @Override
                protected PersonalLetterStruct doExecute() throws ZYException, BizFailure {
                    // The uid string is rebuilt from the current selection inside the task, on the
                    // background thread.
                    PersonalLetterStruct struct = PersonalLetterBiz.createForPush(genSelectedUidsStringForCreatePLGroup(),
                            curOrg.getId(),
                            "",
                            "[]",
                            "[]",
                            null);

                    PLMessage returnedPLGroup = struct.getPLMessage();
                    PersonalLetter returnedPL = struct.getPersonalLetter();

                    // Both the letter and the group are stored locally in the background before
                    // the UI thread posts the event, so listeners reading the DAOs find them.
                    plMsgDao.insertOrUpdatePersonlLetter(returnedPL);
                    plMsgGroupDao.insertOrUpdateOnePlMsgGroup(returnedPLGroup);

                    return struct;
                }

                @Override
                protected void onExecuteSucceeded(PersonalLetterStruct result) {
                    PLMessage returnedPLGroup = result.getPLMessage();
                    EventBus.getDefault().post(new InsertOrUpdatePlMsgGroupAndPlMsgEvent(returnedPLGroup));

                    // The returned group, carrying the server's ids, is what the letter list
                    // opens.
                    Intent intent = new Intent(CreateMessageActivity.this, PersonalLetterListActivity.class);
                    intent.putExtra("pl_group", returnedPLGroup);

                    ActivityUtil.startActivity(CreateMessageActivity.this, intent);
                    CreateMessageActivity.this.finish();
                }
            };

            createPlMessageTask.execute();
        } else {
            // Only one user reaches this branch, because the branch above handles more than one
            // and OK blocks an empty selection.
            plGroup.setType(PLMessage.MESSAGE_TYPE_DUAL);

            Intent intent = new Intent(this, PersonalLetterListActivity.class);
            intent.putExtra("pl_group", plGroup);

            ActivityUtil.startActivity(this, intent);
            finish();
        }
    }

    /**
     * Copies id, name and face from each selected employee into new User objects for the group's
     * member list.
     */
    private ArrayList<User> genSelectedUserList() {
        ArrayList<User> userList = new ArrayList<>();
        Employee e;
        for (MemberItem item : curSelectedMemberItemList) {
            e = item.getEmployee();
            userList.add(new User(e.getId(), e.getName(), e.getUserface()));
        }

        return userList;
    }

    /**
     * Joins the selected employee ids with commas, e.g. ids 5 and 9 give "5,9". substring removes
     * the trailing comma and assumes at least one member.
     */
    private String genSelectedUidsStringForCreatePLGroup() {
        String uids = "";
        for (MemberItem item : curSelectedMemberItemList) {
            uids += (item.getEmployee().getId() + ",");
        }

        return uids.substring(0, uids.length() - 1);
    }

    private void addMemberToPlMessage() {
        // The type is captured before the task starts because doExecute replaces plGroup, and
        // onExecuteSucceeded must branch on the original type.
        final int rawType = plGroup.getType();
        addMemberTask = new BizDataAsyncTask<PersonalLetterStruct>(getSimpleLoadingView()) {

            @Override
            protected PersonalLetterStruct doExecute() throws ZYException, BizFailure {

                // For type 1 the string also holds the existing members; see
                // genSelectedUidsForAddMemberToPLGroup.
                String uids = genSelectedUidsForAddMemberToPLGroup(rawType);
                PersonalLetterStruct struct;
                // A negative group id means the group has no server group yet, so a new group is
                // created from all the uids instead of adding members.
                if (plGroup.getGroupId() < 0) { // 若是以前的单聊，则改成建群
                    struct = PersonalLetterBiz.createForPush(uids, plGroup.getOrgId(), "", "[]", "[]", null);
                } else { // 否则只加成员
                    struct = PersonalLetterBiz.addMembersForPush(rawType,
                            plGroup.getOrgId(),
                            plGroup.getGroupId(),
                            uids);
                }

                PersonalLetter returnedPL = struct.getPersonalLetter();
                // The field is replaced on the background thread; onExecuteSucceeded later puts
                // this returned group into the intent.
                plGroup = struct.getPLMessage();
                // 补上lastMessage
                plGroup.setLastMessage(returnedPL);

                plMsgDao.insertOrUpdatePersonlLetter(returnedPL);
                plMsgGroupDao.insertOrUpdateOnePlMsgGroup(plGroup);

                return struct;
            }

            @Override
            protected void onExecuteSucceeded(PersonalLetterStruct result) {
                // Type 1 closes the open personal-letter screens through an event and reopens the
                // list for the returned group with CLEAR_TOP. Type 2 posts a change-member event
                // instead.
                if (rawType == 1) {
                    EventBus.getDefault().post(new CloseAboutPersonalLetterActivityEvent());
                    EventBus.getDefault().post(new InsertOrUpdatePlMsgGroupAndPlMsgEvent(result.getPLMessage(),
                            result.getPersonalLetter()));

                    Intent intent = new Intent(CreateMessageActivity.this, PersonalLetterListActivity.class);
                    intent.putExtra("pl_group", plGroup);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if (rawType == 2) {
                    EventBus.getDefault().post(new InsertOrUpdatePlMsgGroupAndPlMsgEvent(result.getPLMessage(),
                            result.getPersonalLetter())
                            .setExtraAction(ExtraAction.PL_GROUP_CHANGE_MEMBER));
                }

                // Finishes for every type, including types other than 1 and 2, which post no
                // event.
                CreateMessageActivity.this.finish();
            }

        };

        addMemberTask.execute();
    }

    /**
     * Asks for a comment in a dialog first; the share runs only when the dialog calls onOK.
     */
    private void share() {
        new ShareCommentDialog() {
            @Override
            public void onOK(String comment) {
                doShare(comment);
            }
        }.show(this, R.string.share_to_personal_letter);
    }

    /**
     * Shares to all selected members, choosing the first payload that is set: app, then weibo,
     * then plain text. Plain text is sent as the comment followed by the shared content.
     */
    private void doShare(final String comment) {
        shareTask = new BizDataAsyncTask<PersonalLetterStruct>(getSimpleLoadingView()) {
            @Override
            protected PersonalLetterStruct doExecute() throws ZYException, BizFailure {
                PersonalLetterStruct result = null;
                if (appModel != null) {
                    result = PersonalLetterBiz.shareApp(buildShareUids(), comment,
                            appModel);
                } else if (weibo != null) {
                    result = PersonalLetterBiz.shareWeibo(buildShareUids(), comment,
                            weibo);
                } else if (sharedContent != null) {
                    result = PersonalLetterBiz.share(buildShareUids(), comment + sharedContent);
                }

                PLMessage returnedPLGroup = result.getPLMessage();
                PersonalLetter returnedPL = result.getPersonalLetter();
                // The returned letter is attached as the group's last message before both are
                // stored, so the stored group already shows it.
                returnedPLGroup.setLastMessage(returnedPL);

                plMsgGroupDao.insertOrUpdateOnePlMsgGroup(returnedPLGroup);
                plMsgDao.insertOrUpdatePersonlLetter(returnedPL);

                return result;
            }

            @Override
            protected void onExecuteSucceeded(PersonalLetterStruct result) {
                EventBus.getDefault().post(new InsertOrUpdatePlMsgGroupAndPlMsgEvent(result.getPLMessage(),
                        result.getPersonalLetter()));

                App.Logger.t(CreateMessageActivity.this, R.string.share_succeed);
                CreateMessageActivity.this.finish();
            }

        };

        shareTask.execute();
    }

    /**
     * Starts with a leading comma and strips the first and last characters: ids 3 and 8 give
     * ",3,8," and then "3,8".
     */
    private String buildShareUids() {
        String uids = ",";
        for (MemberItem mi : curSelectedMemberItemList) {
            uids += (String.valueOf(mi.getEmployee().getId()) + ",");
        }

        uids = uids.substring(1, uids.length() - 1);
        return uids;
    }

    /**
     * Builds the uid string for the add-members call. For type 1, existing members are appended
     * after the new ones, so selected 4 with existing 2 and 6 gives "4,2,6".
     */
    private String genSelectedUidsForAddMemberToPLGroup(int rawType) {
        String uids = "";
        for (MemberItem item : curSelectedMemberItemList) {
            uids += (item.getEmployee().getId() + ",");
        }

        // 单聊时，已有成员也一并提交
        if (rawType == 1) {
            for (User user : plExistedUserList) {
                uids += (user.getId() + ",");
            }
        }

        // Removes the trailing comma; the OK check makes sure the string is not empty.
        return uids.substring(0, uids.length() - 1);
    }

    /**
     * Shows the select-all toggle only for the create action and labels it from the top fragment's
     * isAllSelected. It assumes at least one fragment is on the stack.
     */
    public void showAllSelectView() {
        if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_CREATE) {
            tvAllSelect.setVisibility(View.VISIBLE);

            if (fragmentCache.get(fragmentCache.size() - 1).isAllSelected()) {
                tvAllSelect.setText(R.string.deselect_all);
            } else {
                tvAllSelect.setText(R.string.select_all);
            }
        }
    }
}
