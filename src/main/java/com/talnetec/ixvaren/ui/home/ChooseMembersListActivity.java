/*
 * Lets the user pick several contacts from the current organization and returns them to the
 * caller. On create, and when the header's right button is tapped, retrieveContacts loads
 * employees on a background task from the local cache or the server. It then rebuilds
 * allMemberItemList as sorted category headers, each followed by its members. curMemberItemList is
 * the list the adapter shows; searching replaces its contents in place, and a side letter bar
 * jumps to category headers. Tapping a member toggles its selected flag and keeps
 * curSelectedMemberItemList in step with the avatar views in llSelectedMembers, and OK returns
 * that list as the "members" extra.
 */
package com.talnetec.ixvaren.ui.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.ContactDao;
import com.talnetec.ixvaren.model.Employee;
import com.talnetec.ixvaren.model.OrgStructNode;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.model.MemberItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChooseMembersListActivity extends BaseHeaderActivity {
	private EditText edtSearch;
	private LinearLayout llSelectedMembers;
	private HorizontalScrollView hsSelectedMembers;
	private ListView lvMemberList;
	private MemberItemForChooseAdapter adapter;
	
	/**
	 * Members to mark as selected when a non-forced load completes; matched against loaded items
	 * with equals, and emptied after a forced update.
	 */
	private ArrayList<MemberItem> addedReceivers = new ArrayList<MemberItem>();
	/**
	 * 所有成员列表 
	 */
	private List<MemberItem> allMemberItemList = new ArrayList<MemberItem>();
	/**
	 * 当前成员列表
	 */
	private List<MemberItem> curMemberItemList = new ArrayList<MemberItem>();

	/**
	 * 当前已选中的成员列表
	 */
	private ArrayList<MemberItem> curSelectedMemberItemList = new ArrayList<MemberItem>();
	
	private BizDataAsyncTask<List<OrgStructNode>> updateContactsTask;

	/**
	 * Employees of the current user's default org, filled on the background thread in doExecute
	 * and read on the UI thread after success.
	 */
	private List<Employee> allEmps;
	
	/**
	 * 更新自定义拼音列表栏目需要的相关参数定义
	 */
	private LinearLayout llPyActionBar;
	private TextView tvPyName;
	/**
	 * Height in pixels of one letter entry: pyActionBarHeight divided by the number of letters,
	 * recomputed after each load.
	 */
	private float pyItemHeight;
	private LinearLayout.LayoutParams pyItemLp;
	/**
	 * PY ActionBar高度
	 */
	private float pyActionBarHeight;
	/**
	 * Category names currently in the letter bar, in the same sorted order as the headers in
	 * curMemberItemList.
	 */
	private List<String> curExistYpList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_member);

		setHeaderCenterTextRes(R.string.contact);
		setHeaderRightTextRes(R.string.update);

		edtSearch = (EditText) findViewById(R.id.edt_search_member_key);
		llSelectedMembers = (LinearLayout) findViewById(R.id.ll_selected_members);
		hsSelectedMembers = (HorizontalScrollView) findViewById(R.id.hs_selected_members);
		lvMemberList = (ListView) findViewById(R.id.lv_member_list);

		edtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A non-empty query shows only matching members without headers, so the letter bar
				// has nothing to jump to and is hidden.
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
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes curMemberItemList because the adapter was built on that
				// same list object; header rows are ignored.
				MemberItem memberItem = curMemberItemList.get(position);

				if (!memberItem.isCategory()) {
					if (memberItem.isSelected()) {
						deleteSelectedMember(memberItem);
					} else {
						addSelectedMember(memberItem);
					}
				}
			}
		});
		
		findViewById(R.id.btn_ok).setOnClickListener(this);

		// Must run before retrieveContacts, since the load's success handler fills llPyActionBar
		// and uses pyActionBarHeight.
		initPyActionBar();
		
		retrieveContacts(false);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {
		case R.id.btn_ok: {
			
			Intent i = new Intent();
			// Returns the selected items under the "members" key with result code CHOOSE_AT_OK.
			i.putExtra("members" , curSelectedMemberItemList);
			setResult(AppConfig.ResultCode.CHOOSE_AT_OK, i);
			finish();
			
			break;
		}
		}
	}

	@Override
	protected void onClickHeaderRight() {
		// Ignores the tap while a load is in progress, so two contact tasks don't run at once.
		if (getSimpleLoadingView().isLoading()) {
			return;
		}

		retrieveContacts(true);
	}



	/**
	 * 生成成员列表
	 */
	private List<MemberItem> genMemberItemList() {
		// Groups employees by getCategoryString, keeping allEmps order within each group, then
		// emits one header item per category in sorted order, followed by its members. For
		// example, categories B, A, B give [header A, A-employee, header B, first B, second B].
		List<MemberItem> list = new ArrayList<MemberItem>();
		Map<String, List<MemberItem>> dataMap = new HashMap<String, List<MemberItem>>();

		for (Employee s : allEmps) {
			String category = s.getCategoryString();
			if (dataMap.containsKey(category)) {
				dataMap.get(category).add(new MemberItem(s));
			} else {
				dataMap.put(category, new ArrayList<MemberItem>());
				dataMap.get(category).add(new MemberItem(s));
			}
		}

		Object[] obj = dataMap.keySet().toArray();
		ArrayList<String> categorys = new ArrayList<String>();
		for (int i = 0; i < obj.length; i++) {
			categorys.add((String) obj[i]);
		}

		// Natural String order, so headers sort by character code and case-sensitively.
		Collections.sort(categorys);

		for (String category : categorys) {
			list.add(new MemberItem(category));
			list.addAll(dataMap.get(category));
		}

		return list;
	}
	
	private void removeMyselfFromAllEmpList() {
		Iterator<Employee> iter = allEmps.iterator();
		
		while (iter.hasNext()) {
			// Drops the signed-in user so they can't pick themselves; every entry with that id is
			// removed.
			if (iter.next().getId() == App.getCurrentUser().getId())
				iter.remove();
		}
	}

	private void setSelectedMembersView() {
		// Builds an avatar view for each already-selected member and inserts it before the last
		// child of llSelectedMembers, which stays at the end. Child order therefore matches
		// selection order, which deleteSelectedMember relies on.
		for (MemberItem memberItem : curSelectedMemberItemList) {
			final View v = View.inflate(this, R.layout.item_selected_member, null);
			ImageView memberAvatarImageView = (ImageView) v.findViewById(R.id.iv_avatar);
			TextView memberNameTextView = (TextView) v.findViewById(R.id.tv_name);
			
			LoadImageUtil.loadImage(this, memberItem.getEmployee().getUserface(),
					R.drawable.default_avatar,
					R.drawable.default_avatar, memberAvatarImageView);

			memberNameTextView.setText(memberItem.getEmployee().getName());
			
			v.setTag(memberItem);
			
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removes the view directly rather than through deleteSelectedMember, with the
					// same effect on the flag, the list and the adapter.
					MemberItem memberItem = (MemberItem) v.getTag();
					llSelectedMembers.removeView(v);
					memberItem.setSelected(false);
					curSelectedMemberItemList.remove(memberItem);
					adapter.notifyDataSetChanged();
				}
			});

			this.llSelectedMembers.addView(v, llSelectedMembers.getChildCount() - 1);
		}

		// Scrolls past the current width plus 50dp per selected member so the newest avatars come
		// into view.
		hsSelectedMembers.smoothScrollTo(
				llSelectedMembers.getWidth() + DensityUtil.dip2px(this, 50) * curSelectedMemberItemList.size(), 0);
	}
	
	private void addSelectedMember(MemberItem memberItem) {
		memberItem.setSelected(true);
		adapter.notifyDataSetInvalidated();
		// Appending here and inserting the view just before the trailing child keeps index i of
		// curSelectedMemberItemList equal to child i of llSelectedMembers.
		curSelectedMemberItemList.add(memberItem);
		
		final View v = View.inflate(this, R.layout.item_selected_member, null);
		ImageView memberAvatarImageView = (ImageView) v.findViewById(R.id.iv_avatar);
		TextView memberNameTextView = (TextView) v.findViewById(R.id.tv_name);
		
		LoadImageUtil.loadImage(this, memberItem.getEmployee().getUserface(),
				R.drawable.default_avatar,
				R.drawable.default_avatar, memberAvatarImageView);

		memberNameTextView.setText(memberItem.getEmployee().getName());
		
		v.setTag(memberItem);

		llSelectedMembers.addView(v, llSelectedMembers.getChildCount() - 1);

		// Scrolls one 50dp avatar beyond the current width to bring the new avatar into view.
		hsSelectedMembers.smoothScrollTo(llSelectedMembers.getWidth()
				+ DensityUtil.dip2px(this, 50) * 1, 0);
		
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MemberItem memberItem = (MemberItem) v.getTag();
				deleteSelectedMember(memberItem);
			}
		});
	}
	
	private void clearSelectedMemberView() {
		// Removes every child except the last, fixed one; with only that child present, nothing is
		// done. Removing index 0 count-1 times works because each removal shifts the rest down.
		if (llSelectedMembers.getChildCount() == 1)
			return;
		
		int count = llSelectedMembers.getChildCount();
		for (int index = 1; index < count; index++) {
			llSelectedMembers.removeViewAt(0);
		}
	}
	
	private void deleteSelectedMember(MemberItem memberItem) {
		// Relies on the list and the avatar views sharing indexes; for example, the third selected
		// member's view is child 2.
		int pos = curSelectedMemberItemList.indexOf(memberItem);
		curSelectedMemberItemList.remove(memberItem);
		llSelectedMembers.removeViewAt(pos);
		memberItem.setSelected(false);
		adapter.notifyDataSetChanged();
	}

	private void searchMember(String key) {
		if (adapter == null) {
			return;
		}
		// An empty key restores the full list, headers included.
		if (key.trim().equals("")) {
			curMemberItemList.clear();
			curMemberItemList.addAll(allMemberItemList);
			adapter.notifyDataSetChanged();
			return;
		}

		// 当前与关键字匹配的成员列表
		List<MemberItem> tempMatchedMemberItemList = new ArrayList<MemberItem>();
		
		// Headers are skipped, so results are a flat list of matching members in their sorted
		// order.
		for (MemberItem memberItem : allMemberItemList) {
			if (memberItem.isCategory()) {
				continue;
			}

			if (memberItem.getEmployee().isMatched(key)) {
				tempMatchedMemberItemList.add(memberItem);
			}
		}
		
		curMemberItemList.clear();
		curMemberItemList.addAll(tempMatchedMemberItemList);
		adapter.notifyDataSetChanged();
	}
	
	private void initAllMembersStatusByAddedReceivers() {
		// For each preset receiver, marks the first equal item in allMemberItemList as selected
		// and adds it to the selection; receivers with no equal item are skipped.
		for (int i = 0; i < addedReceivers.size(); i++) {
			MemberItem addedReceiver = addedReceivers.get(i);
			
			for (int j = 0; j < allMemberItemList.size(); j++) {
				MemberItem memberItem = allMemberItemList.get(j);
				
				if (memberItem.equals(addedReceiver)) {
					memberItem.setSelected(true);
					curSelectedMemberItemList.add(memberItem);
					break;
				}
			}
		}
	}

	private void retrieveContacts(final boolean forUpdate) {

		updateContactsTask = new BizDataAsyncTask<List<OrgStructNode>>(getSimpleLoadingView()) {

			@Override
			protected List<OrgStructNode> doExecute() throws ZYException, BizFailure {
				// Runs off the UI thread. A forced update always fetches from the server and
				// rewrites the cache first. Otherwise the cache is read, and the server is called
				// only when the cache holds no employees. The returned node list may be null and
				// isn't used by onExecuteSucceeded.
				int userId = App.getCurrentUser().getId();
				int orgId = App.getCurrentUser().getDefaultOrgId();
				ContactDao dao = ContactDao.getInstance();
				List<OrgStructNode> nodeList = null;

				if (forUpdate) {
					nodeList = WeiboBiz.retrieveContacts(orgId);
					dao.updateContactsCache(nodeList, userId, orgId);
				}

				allEmps = dao.getEmployeeList(userId, orgId);

				if (allEmps.size() == 0 && !forUpdate) {
					nodeList = WeiboBiz.retrieveContacts(orgId);
					dao.updateContactsCache(nodeList, userId, orgId);
					allEmps = dao.getEmployeeList(userId, orgId);
				}

				return nodeList;
			}

			@Override
			protected void onExecuteSucceeded(List<OrgStructNode> result) {
				// The selection is restored only on a non-forced load; a forced update clears it
				// below instead.
				removeMyselfFromAllEmpList();
				
				if (!forUpdate)	{
					initAllMembersStatusByAddedReceivers();
					setSelectedMembersView();
				}
				
				// Contents are replaced in place because the adapter keeps a reference to
				// curMemberItemList.
				allMemberItemList.clear();
				allMemberItemList.addAll(genMemberItemList());
				
				curMemberItemList.clear();
				curMemberItemList.addAll(allMemberItemList);
				
				// The adapter is created once; later loads only notify it.
				if (adapter == null) {
					adapter = new MemberItemForChooseAdapter(curMemberItemList, ChooseMembersListActivity.this);
					lvMemberList.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				
				// 当点击更新按钮以后，将已选的成员先清空
				if (forUpdate) {
					clearSelectedMemberView();
					curSelectedMemberItemList.clear();
					addedReceivers.clear();
				}
				
				// Rebuilds the letter bar from the new headers.
				updatePyActionModule();
			}

		};

		updateContactsTask.execute();
	}
	

	/**
	 * 初始化拼音栏目参数
	 */
	@SuppressLint("ClickableViewAccessibility") 
	private void initPyActionBar() {
		llPyActionBar = (LinearLayout) findViewById(R.id.ll_py_action_bar);
		tvPyName = (TextView) findViewById(R.id.tv_py_name);
		// Letter entries get zero height and weight 1, so they share the bar's height equally.
		pyItemLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				0);
		pyItemLp.gravity = Gravity.CENTER;
		pyItemLp.weight = 1;
		// 获取屏幕高度
		int screenHeight = this.getWindowManager().getDefaultDisplay()
				.getHeight();
		// Estimated bar height: screen height minus 158dp for the surrounding layout; used to map
		// a touch's y to a letter index.
		pyActionBarHeight = screenHeight - DensityUtil.dip2px(this, 158);
		llPyActionBar.setVisibility(View.VISIBLE);

		llPyActionBar.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN: {
							updateView(event.getY());
							tvPyName.setVisibility(View.VISIBLE);
							llPyActionBar
									.setBackgroundResource(R.drawable.py_action_bar_bg);
							break;
						}
						case MotionEvent.ACTION_MOVE: {
							updateView(event.getY());
							break;
						}
						case MotionEvent.ACTION_UP: {
							tvPyName.setVisibility(View.GONE);
							llPyActionBar
									.setBackgroundResource(R.drawable.transparent_image);
							break;
						}
						// Cancel and any other action hide the preview, as UP does.
						default: {
							tvPyName.setVisibility(View.GONE);
							llPyActionBar
									.setBackgroundResource(R.drawable.transparent_image);
							break;
						}
						}
						// Consumes every event so the bar keeps receiving MOVE and UP after DOWN.
						return true;
					}
				});
	}

	private void updatePyActionModule() {
		// Order matters: the letter list must be rebuilt before the views and the entry height
		// that derive from it.
		updateCurExistPyList();
		updatePyActionBarView();
		updatepyItemHeight();
	}
	
	private void updateCurExistPyList() {
		curExistYpList.clear();
		for (MemberItem info : curMemberItemList) {
			if (info.isCategory()) {
				curExistYpList.add(info.getCategoryName());
			}
		}
	}

	private void updatepyItemHeight() {
		// Float division by the letter count; for example, 960px over 20 letters gives 48px per
		// entry.
		pyItemHeight = pyActionBarHeight / curExistYpList.size();
	}

	private void updatePyActionBarView() {
		llPyActionBar.removeAllViews();
		for (String item : curExistYpList) {
			TextView tv = new TextView(this);
			tv.setText(item);
			tv.setTextSize(12);
			tv.setTextColor(Color.rgb(136, 145, 157));
			tv.setPadding(7, 0, 7, 0);
			tv.setGravity(Gravity.CENTER);
			llPyActionBar.addView(tv, pyItemLp);
		}
	}

	private void updateView(float pointY) {
		// Picks the entry that contains the touch point. For example, y = 130 with entries 48px
		// tall gives 130/48 = 2.7, so entry 2.
		int pos = (int) (pointY / pyItemHeight);
		// Touches above the bar clamp to the first entry. Touches past the last entry leave pyName
		// empty, so the preview text is unchanged.
		pos = pos < 0 ? 0 : pos;

		String pyName = "";
		if (pos < curExistYpList.size()) {
			pyName = curExistYpList.get(pos);
		}
		if (!pyName.equals("")) {
			tvPyName.setText(pyName);
		}
		
		int position = -1;
		// Finds the header row whose name equals the chosen letter and scrolls the list to put it
		// at the top.
		for (int i = 0; i < curMemberItemList.size(); i++) {
			MemberItem item = curMemberItemList.get(i);
			if (item.isCategory() && item.getCategoryName().equals(pyName)) {
				position = i;
			}
		}

		if (position == -1) {
			return;
		}
		lvMemberList.setSelection(position);
	}
	
	@Override
	public void finish() {
		super.finish();
		// Applies the close animation on every finish, including the one after OK.
		overridePendingTransition(R.anim.none, R.anim.top_to_bottom);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancels any contact load still in progress when the activity is destroyed.
		if (updateContactsTask != null)
			updateContactsTask.cancel(true);
	}
}
