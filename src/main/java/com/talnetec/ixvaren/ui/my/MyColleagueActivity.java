/*
 * Shows the colleagues of one organization, taken from the intent, as a list grouped under sorted
 * category headers, with a search box and a touch bar of category letters for jumping.
 * retrieveContacts fills allEmps from the local contact cache or the network, then its success
 * handler builds allMemberItemList and copies it into curMemberItemList, the one list the adapter
 * displays. Search and deletion edit curMemberItemList in place and notify the adapter.
 * Organization admins can long-press a member to delete them or toggle admin status, and both
 * changes are pushed to the server before local state changes.
 */
package com.talnetec.ixvaren.ui.my;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.OrganizationBiz;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.ContactDao;
import com.talnetec.ixvaren.model.Employee;
import com.talnetec.ixvaren.model.OrgStructNode;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.MemberItemForChooseAdapter;
import com.talnetec.ixvaren.ui.model.MemberItem;
import com.talnetec.ixvaren.util.CommonOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("UseValueOf")
public class MyColleagueActivity extends BaseHeaderActivity {

	
	private EditText edtSearch;
	private ListView lvMemberList;
	
	/**
	 * Read from the "organization" intent extra in onCreate; its admin id list decides long-press
	 * rights and is updated locally after an admin toggle.
	 */
	private Organization curOrg; 
	
	/**
	 * Replaced wholesale by retrieveContacts' doExecute; excludes the current user once
	 * onExecuteSucceeded has run.
	 */
	private List<Employee> allEmps;
	private List<MemberItem> allMemberItemList = new ArrayList<MemberItem>();
	/**
	 * This exact instance is handed to the adapter, so it is cleared and refilled rather than
	 * reassigned; assigning a new list would leave the adapter showing the old one.
	 */
	private List<MemberItem> curMemberItemList = new ArrayList<MemberItem>();
	
	private MemberItemForChooseAdapter adapter;
	
	// 拼音导航头及相关
	private LinearLayout llPyActionBar;
	/**
	 * Usable bar height in pixels, split evenly among the visible category letters to map a touch
	 * y to a letter.
	 */
	private float pyActionBarHeight;
	private TextView tvPyName;
	/**
	 * Category names in the order they appear in curMemberItemList; index i matches the i-th
	 * letter view in the bar.
	 */
	private List<String> curExistYpList = new ArrayList<String>();

	private float pyItemHeight;
	private LinearLayout.LayoutParams pyItemLp;

	
	private BizDataAsyncTask<List<OrgStructNode>> updateContactsTask;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_colleague);
		setHeaderRightTextRes(R.string.update);

		edtSearch = (EditText) findViewById(R.id.edt_search_member_key);
		lvMemberList = (ListView) findViewById(R.id.lv_member_list);
		
		edtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 搜索框没有内容时，显示拼音导航条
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
				MemberItem item = curMemberItemList.get(position);
				if (item.isCategory()) {
					return;
				}
				
				CommonOperation.showUserInfo(item.getEmployee().getId(), MyColleagueActivity.this);
			}
		});
		
		lvMemberList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final MemberItem item = curMemberItemList.get(position);
				if (item.isCategory()) {
					return false;
				}
				
				// Only a current user who is an admin of this organization gets the menu; for
				// everyone else false is returned and the press is left unhandled.
				if (curOrg.getAdminIdList().contains(App.getCurrentUser().getId())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MyColleagueActivity.this);

					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Index 0 is delete (after a confirmation prompt) and index 1 toggles
							// admin; both item arrays must keep that order.
							switch (which) {
							case 0:
								
								new PromptOkCancel(MyColleagueActivity.this) {
									@Override
									protected void onOk() {
										deleteMember(item);
									}
								}.show(R.string.confirm_delete_this_weibo);
								
								break;
							case 1:
								setOrCancelAdmin(item);
								break;
							}
						}
					};
					
					// The menu array is chosen by the target's current admin state, so the second
					// entry reads as set or cancel admin accordingly.
					if (curOrg.getAdminIdList().contains(item.getEmployee().getId())) {
						builder.setItems(R.array.org_member_operation_is_admin, listener);
					} else {
						builder.setItems(R.array.org_member_operation_not_admin, listener);
					}
					builder.create().show();
					return true;
				}
				
				return false;
			}
			
		});
		
		// Must run before curOrg is read and before init, since the search watcher and
		// updatePyActionModule use llPyActionBar and pyItemLp.
		initPyActionBar();

		curOrg = (Organization) getIntent().getSerializableExtra("organization");
		
		tvHeaderCenter.setText(curOrg.getName());
		
		init();
	}
	
	private void setOrCancelAdmin(final MemberItem item) {
		new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				Employee e = item.getEmployee();
				int memberId = e.getId();
				
				// Sends level 1 when the member is not yet an admin and 0 when they are, so the
				// call always flips the current state.
				OrganizationBiz.updateMemberAdminLevel(curOrg.getId(), e.getDeptId(), 
						memberId, !curOrg.getAdminIdList().contains(memberId) ? 1 : 0);
				
				return null;
				
			}

			@Override
			protected void onExecuteSucceeded(Void uselessObject) {
				int empId = item.getEmployee().getId();
				if (curOrg.getAdminIdList().contains(empId)) {
					// Boxing to Integer makes List.remove delete the id by value; passing the int
					// would remove by index instead.
					curOrg.getAdminIdList().remove(new Integer(empId));
				} else {
					curOrg.getAdminIdList().add(empId);
				}
			}
			
		}.execute();
	}



	private void deleteMember(final MemberItem item) {
		new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				// The server delete runs first; the cached contact row is removed only if it did
				// not throw, and the lists are touched only in the success callback.
				OrganizationBiz.deleteMember(curOrg.getId(), 
						item.getEmployee().getId());
				
				ContactDao.getInstance().deleteOneEmp(
						item.getEmployee().getId(), curOrg.getId());
				
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void uselessObject) {
				curMemberItemList.remove(item);
				allMemberItemList.remove(item);
				allEmps.remove(item.getEmployee());
				adapter.notifyDataSetChanged();
				// Rebuilds the letter bar from curMemberItemList after the removal.
				updatePyActionModule();
			}
			
		}.execute();
	}

	
	private void init() {
		retrieveContacts(false);
	}
	
	
	

	@Override
	protected void onClickHeaderRight() {
		if (getSimpleLoadingView().isLoading()) {
			return;
		}
		
		retrieveContacts(true);
		
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Every click in the activity, including header clicks passed to super, also dismisses the
		// keyboard of the search box.
		SoftInputUtil.hideSoftKeyboard(edtSearch);

		switch (v.getId()) {
		
		}
	}

	/**
	 * Groups employees by getCategoryString, sorts the category names in natural String order, and
	 * emits each header followed by its members in allEmps order; for categories "B" and "A" the
	 * result is header A, A's members, header B, B's members.
	 */
	private List<MemberItem> genMemberItemList() {
		List<MemberItem> itemList = new ArrayList<MemberItem>();

		Map<String, List<MemberItem>> memberMap = new HashMap<String, List<MemberItem>>();
		for (Employee e : allEmps) {
			String categoryString = e.getCategoryString();
			if (memberMap.containsKey(categoryString)) {
				memberMap.get(categoryString).add(new MemberItem(e));
			} else {
				memberMap.put(categoryString, new ArrayList<MemberItem>());
				memberMap.get(categoryString).add(new MemberItem(e));
			}
		}

		Object[] keys = memberMap.keySet().toArray();

		ArrayList<String> keyList = new ArrayList<String>();
		for (Object key : keys) {
			keyList.add((String) key);
		}

		Collections.sort(keyList);

		for (String categoryName : keyList) {
			itemList.add(new MemberItem(categoryName));
			itemList.addAll(memberMap.get(categoryName));
		}

		return itemList;
	}

	private void removeMyselfFromAllEmpList() {
		Iterator<Employee> iterator = allEmps.iterator();
		while (iterator.hasNext()) {
			Employee emp = iterator.next();
			// Removes every entry with the current user's id, not just the first.
			if (emp.getId() == App.getCurrentUser().getId()) {
				iterator.remove();
			}
		}
	}
	
	
	private void searchMember(final String key) {
		// Text can change before the first load completes; with no adapter there is nothing to
		// filter yet.
		if (adapter == null) {
			return;
		}
		// An empty query restores the full grouped list, headers included.
		if (key.trim().equals("")) {
			curMemberItemList.clear();
			curMemberItemList.addAll(allMemberItemList);
			adapter.notifyDataSetChanged();
			return ;
		}

		List<MemberItem> list = new ArrayList<MemberItem>();

		// Results are employees only, with headers dropped, and keep their grouped order.
		for (MemberItem i : allMemberItemList) {
			if (i.isCategory()) {
				continue;
			}
			
			Employee e = i.getEmployee();
			if (e.isMatched(key)) {
				list.add(i);
			}
		}
		curMemberItemList.clear();
		curMemberItemList.addAll(list);
		adapter.notifyDataSetChanged();
	}

	
	
	
	private void retrieveContacts(final boolean networkOnly) {
		updateContactsTask = new BizDataAsyncTask<List<OrgStructNode>>(getSimpleLoadingView()) {
			
			@Override
			protected List<OrgStructNode> doExecute() throws ZYException, BizFailure {
				int userId = App.getCurrentUser().getId();
				int orgId = curOrg.getId();
				ContactDao dao = ContactDao.getInstance();

				List<OrgStructNode> orgList = null;
				// With networkOnly the server list is fetched and cached first, then the employee
				// list is always read back from the cache.
				if (networkOnly) {
					orgList = WeiboBiz.retrieveContacts(orgId);
					dao.updateContactsCache(orgList, userId, orgId);
				} 
				
				allEmps = dao.getEmployeeList(userId, orgId);
				
				// A cache-first load falls back to the network only when the cache yields no
				// employees; orgList stays null when the cache was enough, and the success handler
				// does not use it.
				if (allEmps.size() == 0 && !networkOnly) {
					orgList = WeiboBiz.retrieveContacts(orgId);
					dao.updateContactsCache(orgList, userId, orgId);
					allEmps = dao.getEmployeeList(userId, orgId);
				} 

				return orgList;
			}
			
			@Override 
			protected void onExecuteSucceeded(List<OrgStructNode> orgNodeList) {
				removeMyselfFromAllEmpList();
				allMemberItemList.clear();
				allMemberItemList.addAll(genMemberItemList());
				curMemberItemList.clear();
				curMemberItemList.addAll(allMemberItemList);
				// The adapter is created once on the first successful load; later loads only
				// notify it because curMemberItemList was refilled in place.
				if (adapter == null) {
					adapter = new MemberItemForChooseAdapter(curMemberItemList, MyColleagueActivity.this);
					lvMemberList.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}

				updatePyActionModule();
			}
			
			@Override
			protected void onExecuteException(ZYException e) {
				super.onExecuteException(e);
				// On either kind of failure the shown list is emptied; allMemberItemList keeps its
				// previous contents, so clearing the search box brings them back.
				curMemberItemList.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			protected void onExecuteFailure(BizFailure e) {
				super.onExecuteFailure(e);
				curMemberItemList.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		};
		updateContactsTask.execute();
		
	}

	/**
	 * 初始化拼音导航条
	 */
	private void initPyActionBar() {
		llPyActionBar = (LinearLayout) findViewById(R.id.ll_py_action_bar);
		tvPyName = (TextView) findViewById(R.id.tv_py_name);

		pyItemLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		pyItemLp.gravity = Gravity.CENTER;
		pyItemLp.weight = 1;

		// Display height minus a fixed 98 dp; with a 1280 px screen at density 2 that is 1280 -
		// 196 = 1084 px.
		pyActionBarHeight = getWindowManager().getDefaultDisplay().getHeight()
				- DensityUtil.dip2px(this, 98);

		llPyActionBar.setVisibility(View.VISIBLE);
		llPyActionBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					updateView(event.getY());
					tvPyName.setVisibility(View.VISIBLE);
					llPyActionBar.setBackgroundResource(R.drawable.py_action_bar_bg);
					break;
				case MotionEvent.ACTION_MOVE:
					updateView(event.getY());
					break;
				case MotionEvent.ACTION_UP:
					tvPyName.setVisibility(View.GONE);
					llPyActionBar
							.setBackgroundResource(R.drawable.transparent_image);
					break;
				default:
					tvPyName.setVisibility(View.GONE);
					llPyActionBar
							.setBackgroundResource(R.drawable.transparent_image);
					break;
				}

				return true;
			}
		});
	}

	private void updatePyActionModule() {
		updateCurExistPyList();

		updatePyActionBarView();

		updatepyItemHeight();
	}

	private void updateCurExistPyList() {
		curExistYpList.clear();
		for (MemberItem i : curMemberItemList) {
			if (i.isCategory()) {
				curExistYpList.add(i.getCategoryName());
			}
		}
	}

	private void updatepyItemHeight() {
		// Float division: 1084 px over 20 letters gives 54.2 px each; with no letters the result
		// is infinite, so updateView computes position 0, finds no name, and does nothing.
		pyItemHeight = pyActionBarHeight / curExistYpList.size();
	}

	private void updatePyActionBarView() {
		llPyActionBar.removeAllViews();

		for (String p : curExistYpList) {
			TextView tv = new TextView(this);
			tv.setText(p);
			tv.setTextSize(12);
			tv.setTextColor(0xFF88919D);
			tv.setPadding(7, 0, 7, 0);
			tv.setGravity(Gravity.CENTER);
			llPyActionBar.addView(tv, pyItemLp);
		}
	}

	/**
	 * 完成拼音定位
	 * 
	 * @param y 触摸点在导航条上的纵坐标
	 */
	private void updateView(float y) {
		String pyName = "";

		// 获得选中Item的Position
		int pyItemPos = (int) (y / pyItemHeight);
		if (pyItemPos < 0) {
			pyItemPos = 0;
		}
		// Touches below the last letter give an empty name, which matches no header, so the list
		// does not move.
		if (pyItemPos >= curExistYpList.size()) {
			pyName = "";
		} else {
			pyName = curExistYpList.get(pyItemPos);
		}

		if (!pyName.equals("")) {
			tvPyName.setText(pyName);
		}

		int selectedPos = -1;
		// Category names are unique map keys, so at most one header matches.
		for (int i = 0; i < curMemberItemList.size(); i++) {
			MemberItem item = curMemberItemList.get(i);
			if (item.isCategory() && (item.getCategoryName().equals(pyName))) {
				selectedPos = i;
			}
		}

		if (selectedPos == -1) {
			return;
		}

		lvMemberList.setSelection(selectedPos);
	}
	
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (updateContactsTask != null) {
			// Cancels a contact load still running when the activity closes.
			updateContactsTask.cancel(true);
		}
	}

	
}
