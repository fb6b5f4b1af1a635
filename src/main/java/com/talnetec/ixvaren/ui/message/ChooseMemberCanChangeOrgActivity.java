/*
 * Lets the user pick colleagues from one organization's contacts and then, depending on the action
 * code in the launching intent, do one of four things: create a personal-letter conversation, add
 * members to an existing one, share an app model or weibo to them, or return them as an at-mention
 * result. onCreate reads the action and the starting organization, then retrieveContacts loads
 * employees from a local cache or the server in a task and builds a sorted list of category
 * headers, each followed by its members. Tapping a row toggles selection, which keeps
 * curSelectedMemberItemList, each item's selected flag and the chip row in llSelectedMembers in
 * step. A side bar of category names scrolls the list by touch position, and tapping the header
 * title switches organization, which reloads contacts and keeps earlier selections. The network
 * tasks save their results through the letter DAOs and post EventBus events before closing the
 * screen.
 */
package com.talnetec.ixvaren.ui.message;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.ContactDao;
import com.talnetec.ixvaren.local.data.FollowedUserDao;
import com.talnetec.ixvaren.local.data.PLMsgDao;
import com.talnetec.ixvaren.local.data.PLMsgGroupDao;
import com.talnetec.ixvaren.model.AppBaseModel;
import com.talnetec.ixvaren.model.Employee;
import com.talnetec.ixvaren.model.OrgStructNode;
import com.talnetec.ixvaren.model.Organization;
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
import com.talnetec.ixvaren.widget.window.ActionItem;
import com.talnetec.ixvaren.widget.window.CommonCategoryWindow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 创建私信页面
 */
public class ChooseMemberCanChangeOrgActivity extends BaseHeaderActivity {

	/**
	 * Set once in onCreate from the intent, and btn_ok dispatches on it; any value other than the
	 * four known codes makes onCreate throw.
	 */
	private int action;

	private Weibo weibo;

	/**
	 * Holds the existing conversation given for the add action; it is replaced by the server's
	 * group after a create or add succeeds.
	 */
	private PLMessage plGroup;

	/**
	 * Filled by the contacts task for curOrg; the current user and existing conversation members
	 * are removed before list items are built.
	 */
	private List<Employee> allEmps;

	/**
	 * Set only for the add action and holds id-only Employee objects for current members. They are
	 * removed from allEmps with List.remove, which relies on Employee equality, and for type 1
	 * groups their ids are appended to the uid string.
	 */
	private ArrayList<Employee> plExistedEmps;

	private EditText edtSearch;

	private LinearLayout llSelectedMembers;

	private HorizontalScrollView hsSelectedMembers;

	private ListView lvMemberList;

	/**
	 * Every header and member item for curOrg, and the source that searchMember filters.
	 */
	private List<MemberItem> allMemberItemList = new ArrayList<MemberItem>();

	/**
	 * Is the same list instance handed to the adapter, so it is always cleared and refilled, never
	 * reassigned.
	 */
	private List<MemberItem> curMemberItemList = new ArrayList<MemberItem>();

	/**
	 * Selected items in chip order: entry i matches child i of llSelectedMembers, and
	 * deleteSelectedMember depends on that. It is also the at-mention result.
	 */
	private ArrayList<MemberItem> curSelectedMemberItemList = new ArrayList<MemberItem>();

	private LinearLayout llPyActionBar;
	private TextView tvPyName;
	/**
	 * Touch y is divided by slots cut from this pixel height.
	 */
	private float pyActionBarHeight;
	private LinearLayout.LayoutParams pyItemLp;
	/**
	 * Equals pyActionBarHeight divided by the number of category names shown, e.g. 600 px / 20 =
	 * 30 px.
	 */
	private float pyItemHeight;

	private MemberItemForChooseAdapter adapter;

	/**
	 * Task fields are kept so onDestroy can cancel whichever ones have been started.
	 */
	private BizDataAsyncTask<PersonalLetterStruct> createPlMessageTask;

	private BizDataAsyncTask<PersonalLetterStruct> addMemberTask;

	private BizDataAsyncTask<PersonalLetterStruct> shareTask;

	private BizDataAsyncTask<List<OrgStructNode>> updateContactsTask;

	private AppBaseModel appModel;

	private List<Organization> orgList = new ArrayList<Organization>();

	/**
	 * Uses the intent's organization for the add action and the user's default organization
	 * otherwise; the switch window changes it.
	 */
	private Organization curOrg;

	private PLMsgDao plMsgDao = PLMsgDao.getInstance();

	private PLMsgGroupDao plMsgGroupDao = PLMsgGroupDao.getInstance();

	/**
	 * Holds the category names in list order, and is both the side bar's labels and the lookup for
	 * touch slots.
	 */
	private List<String> curExistYpList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_member_can_change_org);
		setHeaderRightTextRes(R.string.refresh);
		// setCompoundDrawables draws nothing sized unless bounds are set, so the arrow gets its
		// intrinsic minimum size here.
		Drawable drawable = getResources().getDrawable(
				R.drawable.show_category_arrow_selector);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), //设置边界
				drawable.getMinimumHeight());
		tvHeaderCenter.setCompoundDrawables(null, null, drawable, null);
		tvHeaderCenter.setOnClickListener(this);
		
		orgList.addAll(App.getCurrentUser().getOrganizations());

		edtSearch = (EditText) findViewById(R.id.edt_search_member_key);
		llSelectedMembers = (LinearLayout) findViewById(R.id.ll_selected_members);
		hsSelectedMembers = (HorizontalScrollView) findViewById(R.id.hs_selected_members);
		lvMemberList = (ListView) findViewById(R.id.lv_member_list);
		registerListeners();
		((Button) findViewById(R.id.btn_ok)).setOnClickListener(this);
		initPyActionBar();

		Intent intent = getIntent();
		action = intent.getIntExtra(AppConfig.ActionCode.ACTION_KEY, -1);
		if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_ADD) {
			curOrg = (Organization) intent.getSerializableExtra("organization");
			plGroup = (PLMessage) intent.getSerializableExtra("pl_group");
			// The add action needs both extras; only member ids are kept from the conversation.
			transPLMsgMembersToMemberItems(plGroup.getMemberList());
		} else if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_CREATE) {
			curOrg = App.getCurrentUser().getDefaultOrganization();
		} else if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_SHARE) {
			curOrg = App.getCurrentUser().getDefaultOrganization();
			appModel = (AppBaseModel) intent.getSerializableExtra("key_app_base_model");
			weibo = (Weibo) intent.getSerializableExtra("weibo");
		} else if (action == AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_AT) {
			curOrg = App.getCurrentUser().getDefaultOrganization();
		} else {
			throw new RuntimeException("you have not specified action when "
					+ "you start this activity!");
		}
		// curOrg must be non-null by here; every accepted action branch assigns it.
		tvHeaderCenter.setText(curOrg.getShortName());
		
		

		// The first load reads the cache and only goes to the server if the cache is empty.
		init();
	}

	private void init() {
		retrieveContacts(false);
	}

	private void registerListeners() {
		edtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The bar is hidden while a query is typed because filtered results carry no
				// category headers to jump to.
				if (s.toString().trim().length() > 0) {
					llPyActionBar.setVisibility(View.GONE);
				} else {
					llPyActionBar.setVisibility(View.VISIBLE);
				}
				searchMember(s.toString().trim());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		lvMemberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes curMemberItemList, the list the adapter shows, so it stays
				// correct after filtering.
				MemberItem item = curMemberItemList.get(position);
				// Header rows are ignored and member rows toggle between selected and unselected.
				if (!item.isCategory()) { // 如果点击的不是分类目录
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
		// A refresh tap is ignored while the loading view is busy, so two contact tasks do not
		// overwrite allEmps at once.
		if (getSimpleLoadingView().isLoading()) {
			return;
		}
		// Passing true forces a server fetch and a cache rewrite.
		retrieveContacts(true);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_ok:
			// With nothing selected a prompt is shown and no action runs.
			if (curSelectedMemberItemList.size() == 0) {
				App.Logger.t(this, R.string.please_choose_dialog_members);
			} else {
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
			break;
		// The header title opens the organization switch window.
		case R.id.header_center: {
			getOrgList();
		}
			break;
		}
	}

	/**
	 * 生成联系人列表
	 */
	private List<MemberItem> genMemberItemList() {
		List<MemberItem> list = new ArrayList<MemberItem>();
		Map<String, List<MemberItem>> map = new HashMap<String, List<MemberItem>>();
		// Groups employees by category string, keeping each group in allEmps order.
		for (Employee emp : allEmps) {
			String cn = emp.getCategoryString();
			if (map.containsKey(cn)) {
				map.get(cn).add(new MemberItem(emp));
			} else {
				map.put(cn, new ArrayList<MemberItem>());
				map.get(cn).add(new MemberItem(emp));
			}
		}

		Object[] objArray = map.keySet().toArray();
		ArrayList<String> categoryList = new ArrayList<String>();
		for (Object o : objArray) {
			categoryList.add((String) o);
		}
		// Categories use natural String order; e.g. employees in B, A, B give [A header, a1, B
		// header, b1, b2].
		Collections.sort(categoryList);

		for (String s : categoryList) {
			list.add(new MemberItem(s));
			list.addAll(map.get(s));
		}

		// Each previously selected item replaces the fresh item equal to it, as found by
		// MemberItem.equals. The list then holds the same instance as the chips, so selection
		// survives a reload or an organization switch.
		for (MemberItem item : curSelectedMemberItemList) { // 保持之前选中元素
			int index = list.indexOf(item);
			if (item.isSelected() && index > -1) {
				list.set(index, item);
			}
		}

		return list;
	}

	private void removeMyselfFromAllEmpList() {
		// Iterator.remove allows deleting during the loop without a
		// ConcurrentModificationException; matches are by user id.
		Iterator<Employee> it = allEmps.iterator();
		while (it.hasNext()) {
			Employee emp = it.next();
			if (emp.getId() == App.getCurrentUser().getId()) {
				it.remove();
			}
		}
	}

	/**
	 * 添加联系人到筛选列表
	 */
	private void addSelectedMember(final MemberItem item) {
		// Shows a toast and stops when the selection already holds more than 100 items.
		if (curSelectedMemberItemList.size() > 100) {
			App.Logger.t(this, R.string.choose_member_can_not_more_then_100);
			return;
		}

		item.setSelected(true);
		adapter.notifyDataSetChanged();

		// The list entry and the chip are added together so their indexes keep matching.
		curSelectedMemberItemList.add(item);
		View selectedMemberView = View.inflate(this,
				R.layout.item_selected_member, null);
		ImageView ivAvatar = (ImageView) selectedMemberView
				.findViewById(R.id.iv_avatar);
		TextView tvName = (TextView) selectedMemberView
				.findViewById(R.id.tv_name);

		LoadImageUtil.loadImage(this, item.getEmployee().getUserface(),
				R.drawable.default_avatar, R.drawable.default_avatar, ivAvatar);
		tvName.setText(item.getEmployee().getName());
		selectedMemberView.setTag(item);
		// Inserting before the last child keeps the layout's final view at the end; chips occupy
		// indexes 0 to n-1.
		llSelectedMembers.addView(selectedMemberView,
				llSelectedMembers.getChildCount() - 1);

		// Scrolls to the row's current width plus 50 dp so the newest chip at the end comes into
		// view.
		int swidth = llSelectedMembers.getWidth() + DensityUtil.dip2px(this, 50.0F);
		hsSelectedMembers.smoothScrollTo(swidth, 0);

		// The chip's tag carries its item, so tapping the chip deselects that member.
		selectedMemberView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MemberItem item = (MemberItem) v.getTag();
				deleteSelectedMember(item);
			}
		});
	}

	/**
	 * 删除筛选列表中的一个联系人
	 */
	private void deleteSelectedMember(MemberItem item) {
		// The index is read before removal because the same position identifies the chip view to
		// drop.
		int index = curSelectedMemberItemList.indexOf(item);
		curSelectedMemberItemList.remove(item);
		llSelectedMembers.removeViewAt(index);
		item.setSelected(false);
		adapter.notifyDataSetChanged();
	}

	protected void clearSelectedMemberView() {
		// Removes every child except the last: with 4 children, index 0 is removed 3 times,
		// leaving the original fourth.
		if (llSelectedMembers.getChildCount() == 1) {
			return;
		}
		int size = llSelectedMembers.getChildCount();
		for (int i = 1; i < size; i++) {
			llSelectedMembers.removeViewAt(0);
		}
	}

	/**
	 * 搜索联系人
	 */
	private void searchMember(String key) {
		// Typing before the first load finishes has no list to filter.
		if (adapter == null) {
			return;
		}
		// An empty key restores the full list including headers.
		if (key.trim().equals("")) {
			curMemberItemList.clear();
			curMemberItemList.addAll(allMemberItemList);
			adapter.notifyDataSetChanged();
			return;
		}

		List<MemberItem> list = new ArrayList<MemberItem>();
		for (MemberItem item : allMemberItemList) {
			// Results drop headers and keep members whose Employee.isMatched accepts the key.
			if (!item.isCategory() && item.getEmployee().isMatched(key)) {
				list.add(item);
			}
		}

		curMemberItemList.clear();
		curMemberItemList.addAll(list);
		adapter.notifyDataSetChanged();
	}

	private void transPLMsgMembersToMemberItems(ArrayList<User> plMsgMemberList) {
		plExistedEmps = new ArrayList<Employee>();
		for (User u : plMsgMemberList) {
			// Only user ids are kept, since these objects serve to exclude existing members.
			Employee temp = new Employee(u.getId());
			plExistedEmps.add(temp);
		}
	}

	private void removePLMsgMemberItemsFromAllMemberItems() {
		for (Employee emp : plExistedEmps) {
			allEmps.remove(emp);
		}
	}

	// 刷新列表
	private void retrieveContacts(final boolean forUpdate) {
		// The task reads or refreshes the cache in doExecute and rebuilds every list in
		// onExecuteSucceeded.
		updateContactsTask = new BizDataAsyncTask<List<OrgStructNode>>(
				getSimpleLoadingView()) {

			protected List<OrgStructNode> doExecute() throws ZYException,
					BizFailure {
				List<OrgStructNode> list = null;
				int uid = App.getCurrentUser().getId();
				int orgId = curOrg.getId();
				FollowedUserDao followedUserDao = FollowedUserDao.getInstance();
				// The official organization's contacts come from the followed-users cache; other
				// organizations use the contact cache keyed by user and organization.
				if (orgId == AppConfig.OFFICIAL_ORG_ID) {
					if (forUpdate) {
						list = FriendsBiz.retrieveFollowedUsers(uid, true);
						followedUserDao.updateFollowedUserCache(list);
					}
					allEmps = followedUserDao.getEmployeeList();
				}

				ContactDao contactsDao = ContactDao.getInstance();
				// A forced refresh fetches from the server and rewrites the matching cache before
				// it is read back.
				if (forUpdate) {
					if (orgId == AppConfig.OFFICIAL_ORG_ID) {
						list = FriendsBiz.retrieveFollowedUsers(uid, true);
						followedUserDao.updateFollowedUserCache(list);
					} else {
					list = WeiboBiz.retrieveContacts(orgId);
					contactsDao.updateContactsCache(list, uid, orgId);
				}
				}

				if (orgId == AppConfig.OFFICIAL_ORG_ID) {
					allEmps = followedUserDao.getEmployeeList();
				} else {
				allEmps = contactsDao.getEmployeeList(uid, orgId);
				}

				// On a cache-only load, an empty cache triggers one server fetch and refill. The
				// returned list is null unless a fetch happened, and onExecuteSucceeded ignores
				// it.
				if (allEmps.size() == 0 && !forUpdate) {
					if (orgId == AppConfig.OFFICIAL_ORG_ID) {
						list = FriendsBiz.retrieveFollowedUsers(uid, true);
						followedUserDao.updateFollowedUserCache(list);
						allEmps = followedUserDao.getEmployeeList();
					} else {
					list = WeiboBiz.retrieveContacts(orgId);
					contactsDao.updateContactsCache(list, uid, orgId);
					allEmps = contactsDao.getEmployeeList(uid, orgId);
				}
				}
				return list;
			}

			@Override
			protected void onExecuteSucceeded(List<OrgStructNode> orgStructList) {

				// Removing the current user and existing members first means they never appear as
				// choices.
				removeMyselfFromAllEmpList();
				if (plExistedEmps != null) {
					removePLMsgMemberItemsFromAllMemberItems();
				}
				allMemberItemList.clear();
				allMemberItemList.addAll(genMemberItemList());
				curMemberItemList.clear();
				curMemberItemList.addAll(allMemberItemList);

				// The adapter is created once over curMemberItemList; later loads only notify it.
				if (adapter == null) {
					adapter = new MemberItemForChooseAdapter(curMemberItemList,
							ChooseMemberCanChangeOrgActivity.this);
					lvMemberList.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}

				// The side bar is rebuilt from the new headers.
				updatePyActionModule();
			}

			@Override
			protected void onExecuteException(ZYException e) {
				super.onExecuteException(e);
				// On failure the adapter is refreshed so the list shows whatever the lists still
				// hold.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		};
		updateContactsTask.execute();
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initPyActionBar() {
		llPyActionBar = (LinearLayout) findViewById(R.id.ll_py_action_bar);
		tvPyName = (TextView) findViewById(R.id.tv_py_name);

		// Zero height with weight 1 gives each category label an equal share of the bar's height.
		pyItemLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		pyItemLp.gravity = Gravity.CENTER;
		pyItemLp.weight = 1;

		// The bar's working height is the display height minus 158 dp.
		pyActionBarHeight = getWindowManager().getDefaultDisplay().getHeight()
				- DensityUtil.dip2px(this, 158.0F);

		llPyActionBar.setVisibility(View.VISIBLE);

		// Down and move jump to the category under the finger. Down also shows the big label and
		// the bar background, and up or any other action hides them again.
		llPyActionBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					updateView(event.getY());
					break;
				case MotionEvent.ACTION_UP:
					tvPyName.setVisibility(View.GONE);
					llPyActionBar.setBackgroundResource(R.drawable.transparent_image);
					break;
				case MotionEvent.ACTION_DOWN:
					updateView(event.getY());
					tvPyName.setVisibility(View.VISIBLE);
					llPyActionBar.setBackgroundResource(R.drawable.py_action_bar_bg);
					break;
				default:
					tvPyName.setVisibility(View.GONE);
					llPyActionBar.setBackgroundResource(R.drawable.transparent_image);
					break;
				}
				// Returning true consumes the down event, so the following moves keep arriving
				// here.
				return true;
			}
		});
	}

	private void updatePyActionModule() {
		// Names must be collected first, because both the label views and the slot height are
		// derived from them.
		updateCurExistPyList();
		updatePyActionBarView();
		updatepyItemHeight();
	}

	private void updateCurExistPyList() {
		curExistYpList.clear();
		for (MemberItem item : this.curMemberItemList) {
			if (item.isCategory()) {
				curExistYpList.add(item.getCategoryName());
			}
		}
	}

	private void updatepyItemHeight() {
		pyItemHeight = pyActionBarHeight / curExistYpList.size();
	}

	private void updatePyActionBarView() {
		llPyActionBar.removeAllViews();
		for (String s : curExistYpList) {
			TextView item = new TextView(this);
			item.setText(s);
			item.setTextSize(12);
			// The colour is an opaque ARGB value.
			item.setTextColor(0xff88919d);
			item.setPadding(7, 0, 7, 0);
			item.setGravity(Gravity.CENTER);
			llPyActionBar.addView(item, pyItemLp);
		}
	}

	private void updateView(float y) {

		// Picks the letter slot that holds the touch: with a bar height of 600 px and 20 letters
		// each slot is 30 px, so y = 44 gives 44 / 30 = 1.47, which becomes index 1. A y past the
		// last slot leaves curPy empty and nothing is scrolled.
		int index = (int) (y / pyItemHeight);
		if (index < 0) {
			index = 0;
		}

		String curPy = "";
		if (index < curExistYpList.size()) {
			curPy = curExistYpList.get(index);
		}

		if (!curPy.equals("")) {
			tvPyName.setText(curPy);
		}

		// Header names come from map keys, so at most one header matches curPy.
		int position = -1;
		for (int i = 0; i < curMemberItemList.size(); i++) {
			MemberItem mi = curMemberItemList.get(i);
			if (mi.isCategory() && mi.getCategoryName().equals(curPy)) {
				position = i;
			}
		}

		if (position == -1) {
			return;
		}

		// setSelection brings that category's header to the top of the list.
		lvMemberList.setSelection(position);

	}

	private void getOrgList() {
		showOrgListWindow(tvHeaderCenter);
	}

	private void showOrgListWindow(View anchor) {
		List<ActionItem> list = new ArrayList<ActionItem>();
		for (Organization org : orgList) {
			ActionItem item = new ActionItem(org.getShortName());
			// The current organization is marked by id in the window.
			if (org.getId() == curOrg.getId()) {
				item.setSelected(true);
			}
			list.add(item);
		}
		
		new CommonCategoryWindow(this, list) {
			@Override
			public void onActionItemClick(int position) {
				Organization org = orgList.get(position);
				// Choosing the organization already shown does nothing.
				if (org.equals(curOrg)) {
					return;
				}
				curOrg = org;
				tvHeaderCenter.setText(org.getShortName());
				// Reloads contacts for the new organization from the cache; selections stay in
				// curSelectedMemberItemList.
				init();
			}
		}.show(anchor);
	}

	private void createPlMessage() {
		// 生成缓存id
		int cacheId = StringUtil.genMinusUniqueId();
		PLMessage plMessage = new PLMessage(cacheId);
		plMessage.setGroupCacheId(cacheId);
		ArrayList<User> memberList = genSelectedUserList();
		plMessage.setMemberList(memberList);
		// The local message takes the org currently shown, the same org a group is created in.
		plMessage.setOrgId(curOrg.getId());
		plMessage.setOrgName(curOrg.getShortName());
		
		// More than one member creates the group on the server first. A single member opens the
		// conversation at once with the local message and makes no server call.
		if (memberList.size() > 1) { // 群聊
			plMessage.setType(PLMessage.MESSAGE_TYPE_MULTIPLE);
			createPlMessageTask = new BizDataAsyncTask<PersonalLetterStruct>(
					getSimpleLoadingView()) {
				@Override
				protected PersonalLetterStruct doExecute()
						throws ZYException, BizFailure {
					// Sends comma-joined ids, the organization id, an empty string, two empty JSON
					// arrays and null.
					PersonalLetterStruct struct = PersonalLetterBiz
							.createForPush(genSelectedUidsStringForCreatePLGroup(), 
									curOrg.getId(), 
									"", 
									"[]", 
									"[]", 
									null);
					PLMessage groupMsg = struct.getPLMessage();
					PersonalLetter plMsg = struct.getPersonalLetter();
					// The server's letter and group are saved locally before the UI is told.
					plMsgDao.insertOrUpdatePersonlLetter(plMsg);
					plMsgGroupDao.insertOrUpdateOnePlMsgGroup(groupMsg);
					return struct;
				}

				@Override
				protected void onExecuteSucceeded(PersonalLetterStruct result) {
					// The server's group is the one handed to the conversation screen.
					plGroup = result.getPLMessage();
					EventBus.getDefault()
							.post(new InsertOrUpdatePlMsgGroupAndPlMsgEvent(result.getPLMessage(), 
									result.getPersonalLetter()));
					Intent intent = new Intent(ChooseMemberCanChangeOrgActivity.this,
							PersonalLetterListActivity.class);
					intent.putExtra("pl_group", plGroup);
					ActivityUtil.startActivity(ChooseMemberCanChangeOrgActivity.this,
							intent);
					finish();
				}
			};
			createPlMessageTask.execute();
		} else { // 单聊
			plMessage.setType(PLMessage.MESSAGE_TYPE_DUAL);
			Intent intent = new Intent(
					ChooseMemberCanChangeOrgActivity.this,
					PersonalLetterListActivity.class);
			intent.putExtra("pl_group", plMessage);
			ActivityUtil.startActivity(ChooseMemberCanChangeOrgActivity.this,
					intent);
			finish();
		}
	}

	/**
	 * Moves selected items whose employee is in allEmps to the end of allMemberItemList.
	 */
	protected void genMemberItemListWithSelectedItems() {
		for (MemberItem item : curSelectedMemberItemList) {
			if (allEmps.contains(item.getEmployee())) {
				allMemberItemList.remove(item);
				allMemberItemList.add(item);
			}
		}
	}

	/**
	 * Ids 5 and 9 give "5,9"; at least one item is needed, which the OK check ensures.
	 */
	private String genSelectedUidsStringForCreatePLGroup() {
		String s = "";
		Iterator<MemberItem> it = curSelectedMemberItemList.iterator();
		while (it.hasNext()) {
			s += it.next().getEmployee().getId() + ",";
		}
		return s.substring(0, s.length() - 1);
	}

	private void share() {
		// A dialog collects the share comment before the server call.
		new ShareCommentDialog() {
			@Override
			public void onOK(String comment) {
				doShare(comment);
			}
		}.show(this, R.string.share_to_personal_letter);
	}

	private void at() {
		Intent intent = new Intent();
		// Returns the selected items as a serializable extra under the CHOOSE_AT_OK result code.
		intent.putExtra("members", curSelectedMemberItemList);
		setResult(AppConfig.ResultCode.CHOOSE_AT_OK, intent);
		finish();
	}

	private void doShare(final String shareComment) {
		shareTask = new BizDataAsyncTask<PersonalLetterStruct>(
				getSimpleLoadingView()) {
			@Override
			protected PersonalLetterStruct doExecute() throws ZYException,
					BizFailure {
				PersonalLetterStruct struct = null;
				// An app model takes priority; the weibo is shared only when no app model was
				// passed.
				if (appModel != null) {
					struct = PersonalLetterBiz.shareApp(buildShareUids(),
							shareComment, appModel);
				} else if (weibo != null) {
					struct = PersonalLetterBiz.shareWeibo(buildShareUids(),
							shareComment, weibo);
				}
				PLMessage groupMsg = struct.getPLMessage();
				PersonalLetter plMsg = struct.getPersonalLetter();
				// Both results are saved locally before the event is posted.
				plMsgGroupDao.insertOrUpdateOnePlMsgGroup(groupMsg);
				plMsgDao.insertOrUpdatePersonlLetter(plMsg);
				return struct;
			}

			@Override
			protected void onExecuteSucceeded(PersonalLetterStruct result) {
				EventBus.getDefault()
						.post(new InsertOrUpdatePlMsgGroupAndPlMsgEvent(result
								.getPLMessage(), result.getPersonalLetter()));
				App.Logger.t(ChooseMemberCanChangeOrgActivity.this,
						R.string.share_succeed);
				finish();
			}
		};
		shareTask.execute();
	}

	private String buildShareUids() {
		// The leading comma is cut off with the trailing one: ids 5 and 9 build ",5,9," and return
		// "5,9".
		String uids = ",";
		Iterator<MemberItem> it = curSelectedMemberItemList.iterator();
		while (it.hasNext()) {
			uids += it.next().getEmployee().getId() + ",";
		}
		return uids.substring(1, uids.length() - 1);
	}

	private void addMemberToPlMessage() {
		// The type is captured before the task because doExecute replaces plGroup with the
		// server's result.
		final int rawType = plGroup.getType();
		addMemberTask = new BizDataAsyncTask<PersonalLetterStruct>(
				getSimpleLoadingView()) {
			@Override
			protected PersonalLetterStruct doExecute() throws ZYException,
					BizFailure {
				String uids = genSelectedUidsForAddMemberToPLGroup(rawType);
				PersonalLetterStruct struct = null;
				// A negative group id makes this create a conversation from the uid string instead
				// of adding members.
				if (plGroup.getGroupId() < 0) { // 小于0，说明还没有真的创建
					struct = PersonalLetterBiz
							.createForPush(uids, 
									plGroup.getOrgId(), 
									"", 
									"[]", 
									"[]", 
									null);
				} else {
					struct = PersonalLetterBiz.addMembersForPush(rawType,
							plGroup.getOrgId() ,
							plGroup.getGroupId(), uids);
				}
				PersonalLetter plMsg = struct.getPersonalLetter();
				plGroup = struct.getPLMessage();
				plGroup.setLastMessage(plMsg);
				plMsgDao.insertOrUpdatePersonlLetter(plMsg);
				plMsgGroupDao.insertOrUpdateOnePlMsgGroup(plGroup);
				return struct;
			}

			@Override
			protected void onExecuteSucceeded(PersonalLetterStruct result) {
				// For type 1 an event closes related conversation screens, and the list screen is
				// reopened for the new group with CLEAR_TOP. For type 2 only an update event
				// tagged as a member change is posted.
				if (rawType == 1) {
					EventBus.getDefault()
							.post(new CloseAboutPersonalLetterActivityEvent());
					EventBus.getDefault()
							.post(new InsertOrUpdatePlMsgGroupAndPlMsgEvent(result
									.getPLMessage(), result.getPersonalLetter()));
					Intent intent = new Intent(
							ChooseMemberCanChangeOrgActivity.this,
							PersonalLetterListActivity.class);
					intent.putExtra("pl_group", plGroup);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else if (rawType == 2) {
					EventBus.getDefault()
							.post(new InsertOrUpdatePlMsgGroupAndPlMsgEvent(result
									.getPLMessage(), result.getPersonalLetter())
									.setExtraAction(
											ExtraAction.PL_GROUP_CHANGE_MEMBER));
				}
				finish();
			}
		};
		addMemberTask.execute();
	}

	private ArrayList<User> genSelectedUserList() {
		ArrayList<User> list = new ArrayList<User>();
		Iterator<MemberItem> it = curSelectedMemberItemList.iterator();
		while (it.hasNext()) {
			Employee emp = it.next().getEmployee();
			// Each selection becomes a User with id, name and avatar for the local message.
			User user = new User(emp.getId(), emp.getName(),
					emp.getUserface());
			list.add(user);
		}
		return list;
	}

	private String genSelectedUidsForAddMemberToPLGroup(int rawType) {
		String s = "";
		Iterator<MemberItem> it = curSelectedMemberItemList.iterator();
		while (it.hasNext()) {
			s += it.next().getEmployee().getId() + ",";
		}
		// Type 1 appends existing member ids after the selected ones, e.g. selected 5 and existing
		// 3 give "5,3".
		if (rawType == 1) {
			Iterator<Employee> iter = plExistedEmps.iterator();
			while (iter.hasNext()) {
				s += iter.next().getId() + ",";
			}
		}
		return s.substring(0, s.length() - 1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each task field stays null until its action has run, so only started tasks are
		// cancelled.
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
