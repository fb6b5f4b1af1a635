/*
 * Lets the user pick people they follow and returns the picks to the caller under the extra
 * "members" with result code CHOOSE_AT_OK. retrieveFollowedUsers loads employees from the
 * FollowedUserDao cache, going to the server when a refresh is asked for or the cache is empty,
 * then genMemberItemList turns them into a flat list of category header rows, each followed by its
 * members. The list view, search box and vertical letter bar all read curMemberItemList. Picks
 * live both in each MemberItem's selected flag and in curSelectedMemberItemList, whose order
 * mirrors the chips in llSelectedMembers.
 */
package com.talnetec.ixvaren.ui.home;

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

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.FriendsBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.FollowedUserDao;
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

// 选择联系人
@SuppressLint("ClickableViewAccessibility")
public class ChooseFollowedUserListActivity extends BaseHeaderActivity {

	private EditText edtSearch;
	private LinearLayout llSelectedMembers;
	private HorizontalScrollView hsSelectedMembers;
	private ListView lvMemberList;
	private MemberItemForChooseAdapter adapter;
	/**
	 * Filled in the load task's doExecute and read back in onExecuteSucceeded, which builds every
	 * row list from it.
	 */
	private List<Employee> allEmps;
	
	/**
	 * Kept so onDestroy can cancel a load that is still pending.
	 */
	private BizDataAsyncTask<List<OrgStructNode>> updateContactsTask;
	
	private LinearLayout llPyActionBar;
	private TextView tvPyName;
	/**
	 * Shared by every letter cell: zero height with weight 1 makes the cells split the bar's
	 * height equally.
	 */
	private LinearLayout.LayoutParams pyItemLp;
	
	private float pyActionBarHeight;	// 首字母拼音条的高度，所有拼音条高度均等
	private float pyItemHeight;			// 首字母拼音条中每个分割单元的高度，所有拼音条高度均等
	
	private boolean isChooseReceivers = false;	// 是否选择消息接收人
	private boolean isFirstChooseReceivers = false;	// 首次选择新消息接收人
	private ArrayList<MemberItem> addedReceivers = new ArrayList<MemberItem>();	// 已添加的接收人列表
	private List<MemberItem> allMemberItemList = new ArrayList<MemberItem>();		// 员工列表
	/**
	 * The adapter is built on this exact list, so it is always refilled in place with clear and
	 * addAll, never reassigned, or the adapter would keep showing the old rows.
	 */
	private List<MemberItem> curMemberItemList = new ArrayList<MemberItem>();		// 当前员工列表
	/**
	 * Index i here must match child i of llSelectedMembers, because deleteSelectedMember removes
	 * the chip at the member's list index.
	 */
	private ArrayList<MemberItem> curSelectedMemberItemList = new ArrayList<MemberItem>();	// 当前内页中已选中的成员
	
	private List<String> curExistYpList = new ArrayList<String>();	// 当前列表中存在的首字母拼音列表
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_member);
		setHeaderCenterTextRes(R.string.contact);
		setHeaderRightTextRes(R.string.update);
		
		
		//////////////////////////////////////////////////////////
		// 初始化控件
		edtSearch = (EditText)findViewById(R.id.edt_search_member_key);
		llSelectedMembers = (LinearLayout)findViewById(R.id.ll_selected_members);
		hsSelectedMembers = (HorizontalScrollView)findViewById(R.id.hs_selected_members);
		lvMemberList = (ListView)findViewById(R.id.lv_member_list);
		
		// 搜索关键词输入框增加文字变化监听
		edtSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// Search results hold no category header rows, so the letter bar would have
				// nothing to jump to and is hidden while a key is typed.
				if (s.toString().trim().length() > 0)
					llPyActionBar.setVisibility(View.GONE);
				else
					llPyActionBar.setVisibility(View.VISIBLE);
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
				// Position indexes curMemberItemList, the adapter's own list, so it stays right
				// whether the full list or search results are showing; header rows ignore clicks.
				MemberItem item = curMemberItemList.get(position);
				if (!item.isCategory())
		    		if (item.isSelected())
		    			deleteSelectedMember(item);
		    		else
		    			addSelectedMember(item);
			}
		});
		
		((Button)findViewById(R.id.btn_ok)).setOnClickListener(this);
		
		/////////////////////////////////////////////////////////////////
		// 初始化联系人列表
		initPyActionBar();
		// The letter bar must be set up first, because the load's success callback rebuilds it
		// through updatePyActionModule.
		retrieveFollowedUsers(false);
	}
	
	@Override
	protected void onClickHeaderRight() {
		// A refresh tap during a load is ignored, so two tasks never race to overwrite
		// updateContactsTask and the shared lists.
		if (getSimpleLoadingView().isLoading()) {
			return;
		}
		
		retrieveFollowedUsers(true);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if (v.getId() == R.id.btn_ok) {
			Intent data = new Intent();
			// Only what is picked on this screen is returned, in the order it was picked.
			data.putExtra("members", curSelectedMemberItemList);
			this.setResult(AppConfig.ResultCode.CHOOSE_AT_OK, data);
			finish();
		}
	}
	
	// 根据员工列表生成按类别组织的成员列表
	private List<MemberItem> genMemberItemList() {
		List<MemberItem> memberItemList = new ArrayList<MemberItem>();
		
		// Groups rows by the employee's category string, keeping the order of allEmps within each
		// group.
		Map<String, List<MemberItem>> employeeGroup = new HashMap<String, List<MemberItem>>();
		for (Employee emp : this.allEmps) {
			String categoryName = emp.getCategoryString();
			
			if (employeeGroup.containsKey(categoryName)) {
				employeeGroup.get(categoryName).add(new MemberItem(emp));
			} else {
				employeeGroup.put(categoryName, new ArrayList<MemberItem>());
				employeeGroup.get(categoryName).add(new MemberItem(emp));
			}
		}
		
		// 对组名进行排序
		Object[] ypClasses = employeeGroup.keySet().toArray();
		ArrayList<String> sortedYpClasses = new ArrayList<String>();
		for (Object yp : ypClasses)
			sortedYpClasses.add((String)yp);
		// Natural String order, so categories "B", "A", "B" give rows [A header, A member, B
		// header, B member, B member].
		Collections.sort(sortedYpClasses);
		
		for (String yp : sortedYpClasses) {
			memberItemList.add(new MemberItem(yp));
			memberItemList.addAll(employeeGroup.get(yp));
		}
		return memberItemList;
	}
	
	private void removeMyselfFromAllEmpList() {
		Iterator<Employee> iter = this.allEmps.iterator();
		while (iter.hasNext())
			if (iter.next().getId() == App.getCurrentUser().getId())
				iter.remove();
	}
	
	// 添加收件人时初始化已添加的收件人列表
	private void setSelectedMembersView() {
		// 设置滚动条中已选中的成员项
		for (final MemberItem item : curSelectedMemberItemList) {

			// Builds one chip per member that is already picked, using the same layout that
			// addSelectedMember uses.
			View memberView = View.inflate(this, R.layout.item_selected_member, null);
			ImageView ivAvatar = (ImageView)memberView.findViewById(R.id.iv_avatar);
			TextView tvName = (TextView)memberView.findViewById(R.id.tv_name);
			LoadImageUtil.loadImage(ChooseFollowedUserListActivity.this, item.getEmployee().getUserface(),
					R.drawable.default_avatar, R.drawable.default_avatar, ivAvatar);
			tvName.setText(item.getEmployee().getName());
			
			memberView.setTag(item);
			memberView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MemberItem curItem = (MemberItem)v.getTag();
					llSelectedMembers.removeView(v);
					curItem.setSelected(false);
					curSelectedMemberItemList.remove(curItem);
					adapter.notifyDataSetChanged();
				}
			});
			// Inserting before the last child keeps the layout's trailing child at the end and
			// keeps chip order equal to list order.
			llSelectedMembers.addView(memberView, llSelectedMembers.getChildCount() - 1);
		}
		
		// 自动滚到最末端
		int scrollX = llSelectedMembers.getWidth() 
								+ DensityUtil.dip2px(this, 50) * curSelectedMemberItemList.size();
		hsSelectedMembers.smoothScrollTo(scrollX, 0);
	}
	
	private void addSelectedMember(MemberItem item) {
		item.setSelected(true);
		adapter.notifyDataSetChanged();
		
		curSelectedMemberItemList.add(item);
		
		final View memberView = View.inflate(this, R.layout.item_selected_member, null);
		ImageView ivAvatar = (ImageView)memberView.findViewById(R.id.iv_avatar);
		TextView tvName = (TextView)memberView.findViewById(R.id.tv_name);
		LoadImageUtil.loadImage(this, item.getEmployee().getUserface(),
				R.drawable.default_avatar, R.drawable.default_avatar, ivAvatar);
		tvName.setText(item.getEmployee().getName());
		memberView.setTag(item);
		// Goes in just before the trailing child, at the same index the member now has in
		// curSelectedMemberItemList.
		llSelectedMembers.addView(memberView, llSelectedMembers.getChildCount() - 1);
		
		// 自动滚到最末端
		int scrollX = llSelectedMembers.getWidth() + DensityUtil.dip2px(this, 50);
		hsSelectedMembers.smoothScrollTo(scrollX, 0);
		
		memberView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteSelectedMember((MemberItem)v.getTag());
			}
		});
	}
	
	// 移除所有已选成员视图，保留最后一个子视图
	private void clearSelectedMemberView() {
		if (llSelectedMembers.getChildCount() == 1)
			return ;
		// Removes the first child cnt - 1 times, so with 4 children 3 chips go and only the
		// trailing child stays.
		int cnt = llSelectedMembers.getChildCount();
		for (int i = 1; i < cnt; i++) {
			llSelectedMembers.removeViewAt(0);
		}
	}
	
	private void deleteSelectedMember(MemberItem item) {
		// The index is read before the removal, since it is also the position of the member's
		// chip.
		int index = curSelectedMemberItemList.indexOf(item);
		curSelectedMemberItemList.remove(item);
		llSelectedMembers.removeViewAt(index);
		
		item.setSelected(false);
		adapter.notifyDataSetChanged();
	}
	
	// 搜索
	private void searchMember(String key) {
		if (adapter == null) {
			return;
		}
		// An empty key restores the full list, headers included.
		if (key.trim().equals("")) {
			curMemberItemList.clear();
			curMemberItemList.addAll(allMemberItemList);
			adapter.notifyDataSetChanged();
			return ;
		}
		
		List<MemberItem> tmpList = new ArrayList<MemberItem>();
		for (MemberItem item : allMemberItemList) {
			// Only member rows that Employee.isMatched accepts are kept, and in their original
			// order.
			if (!item.isCategory() && item.getEmployee().isMatched(key))
				tmpList.add(item);
		}
		
		curMemberItemList.clear();
		curMemberItemList.addAll(tmpList);
		adapter.notifyDataSetChanged();
	}
	
	private void initAllMembersStatusByAddedReceivers() {
		for (int i = 0; i < addedReceivers.size(); i++) {
			MemberItem addedItem = addedReceivers.get(i);
			// Marks the first row equal to each added receiver and records it as picked; a
			// receiver with no equal row is skipped.
			for (int j = 0; j < allMemberItemList.size(); j++) {
				MemberItem item = allMemberItemList.get(j);
				if (item.equals(addedItem)) {
					item.setSelected(true);
					curSelectedMemberItemList.add(item);
					break;
				}
			}
			
		}
	}
	
	private void retrieveFollowedUsers(final boolean forUpdate) {
		updateContactsTask = new BizDataAsyncTask<List<OrgStructNode>>(getSimpleLoadingView()) {

			@Override
			protected List<OrgStructNode> doExecute() throws ZYException,
					BizFailure {
				int userId = App.getCurrentUser().getId();
				FollowedUserDao dao = FollowedUserDao.getInstance();
				
				List<OrgStructNode> followedUsers = null;
				// A refresh always fetches from the server and rewrites the cache before reading
				// it back.
				if (forUpdate) {
					followedUsers = FriendsBiz.retrieveFollowedUsers(userId, true);
					dao.updateFollowedUserCache(followedUsers);
				}
				
				allEmps = dao.getEmployeeList();
				// On a normal open, the server is contacted only when the cache holds no
				// employees.
				if (allEmps.size() == 0 && !forUpdate) {
					followedUsers = FriendsBiz.retrieveFollowedUsers(userId, true);
					dao.updateFollowedUserCache(followedUsers);
					allEmps = dao.getEmployeeList();
				}
				// This is null whenever the cache was enough; the success callback ignores it and
				// reads allEmps instead.
				return followedUsers;
			}
			
			@Override
			protected void onExecuteSucceeded(List<OrgStructNode> result) {
				if (isChooseReceivers)
					removeMyselfFromAllEmpList();
				// 初始化选择收件人状态
				if (isChooseReceivers && !isFirstChooseReceivers && !forUpdate) {
					initAllMembersStatusByAddedReceivers();
					// 设置已选成员视图
					setSelectedMembersView();
				}
				
				// 初始化成员列表
				allMemberItemList.clear();
				// Rows are built fresh each time, so selected flags from an earlier load don't
				// carry over.
				allMemberItemList.addAll(genMemberItemList());
				
				curMemberItemList.clear();
				curMemberItemList.addAll(allMemberItemList);
				
				if (adapter == null) {
					adapter = new MemberItemForChooseAdapter(curMemberItemList, ChooseFollowedUserListActivity.this);
					lvMemberList.setAdapter(adapter);
				} else
					adapter.notifyDataSetChanged();
				
				// After a refresh the rows are new objects, so the old chips and picks are dropped
				// to stay consistent with them.
				if (forUpdate) {
					clearSelectedMemberView();
					curSelectedMemberItemList.clear();
					addedReceivers.clear();
				}
				updatePyActionModule();
			}
		};
		updateContactsTask.execute();
	}

	private void initPyActionBar() {
		llPyActionBar = (LinearLayout)findViewById(R.id.ll_py_action_bar);
		tvPyName = (TextView)findViewById(R.id.tv_py_name);
		
		pyItemLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		pyItemLp.gravity = Gravity.CENTER;
		pyItemLp.weight = 1;
		// The bar gets the screen height minus 158dp, taken up by the rest of the layout.
		pyActionBarHeight = getWindowManager().getDefaultDisplay().getHeight() - DensityUtil.dip2px(this, 158.0f);
		llPyActionBar.setVisibility(View.VISIBLE);
		
		// Returning true consumes the DOWN event, which keeps the MOVE and UP events of the same
		// gesture coming here; a cancel goes to the default branch and hides the overlay just as
		// UP does.
		llPyActionBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					updateView(event.getY());
		    		tvPyName.setVisibility(View.VISIBLE);
		    		llPyActionBar.setBackgroundResource(R.drawable.py_action_bar_bg);
		    		break;
		    	case MotionEvent.ACTION_UP:
		    		tvPyName.setVisibility(View.GONE);
		    		llPyActionBar.setBackgroundResource(R.drawable.transparent_image);
		    		break;
		    	case MotionEvent.ACTION_MOVE:
		    		updateView(event.getY());
		    		break;
		    	default:
		    		tvPyName.setVisibility(View.GONE);
		    		llPyActionBar.setBackgroundResource(R.drawable.transparent_image);
		    		break;
				}
				return true;
			}

		});
	}
	
	// 更新首字母拼音条模块
	private void updatePyActionModule() {
		// Order matters: the category list must be rebuilt before the views and the cell height,
		// which are both derived from it.
		updateCurExistPyList();
		updatePyActionBarView();
		updatepyItemHeight();
	}
	
	// 更新当前列表中存在的所有拼音分类
	private void updateCurExistPyList() {
		curExistYpList.clear();
		for (MemberItem memberItem : curMemberItemList)
			if (memberItem.isCategory())
				curExistYpList.add(memberItem.getCategoryName());
	}
	
	// 更新每个拼音条中每个分割单元的高度，所有拼音条高度均等
	private void updatepyItemHeight() {
		// Float division: a 800px bar with 20 categories gives 40px cells. With no categories the
		// result is Infinity, which makes every touch map to index 0, and that finds nothing.
		pyItemHeight = pyActionBarHeight / curExistYpList.size();
	}
	
	// 更新拼音条视图
	private void updatePyActionBarView() {
		llPyActionBar.removeAllViews();
		for (String yp : this.curExistYpList) {
			TextView tvPy = new TextView(this);
			tvPy.setText(yp);
			tvPy.setTextSize(12);
			// An opaque ARGB gray; the padding is in pixels and the text size of 12 is in sp.
			tvPy.setTextColor(0xFF88919D);
			tvPy.setPadding(7, 0, 7, 0);
			tvPy.setGravity(Gravity.CENTER);
			llPyActionBar.addView(tvPy, pyItemLp);
		}
	}
	
	private void updateView(float y) {
		// Truncating gives the touched cell: with cells 40px tall, y = 70 gives 1.75, so
		// index 1. An index past the end leaves the key empty and the list is not moved.
		int index = (int)(y / pyItemHeight);
		if (index < 0)
			index = 0;
		String curClickYpClass = "";
		if (index < curExistYpList.size())
			curClickYpClass = curExistYpList.get(index);
		
		if (!curClickYpClass.equals(""))
			tvPyName.setText(curClickYpClass);
		
		// Finds the header row for the touched category, since group names are unique there is at
		// most one.
		int cntTitle = -1;
		for (int i = 0; i < curMemberItemList.size(); i++) {
			MemberItem item = curMemberItemList.get(i);
			if (item.isCategory() 
					&& item.getCategoryName().equals(curClickYpClass)) {
				cntTitle = i;
			}
		}
		
		if (cntTitle == -1)
			return ;
		
		// 列表定位到所选拼音分类的位置
		lvMemberList.setSelection(cntTitle);
	}
	
	@Override
	public void finish() {
		super.finish();
        // Replaces the default exit transition with the top_to_bottom animation.
        overridePendingTransition(R.anim.none, R.anim.top_to_bottom);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the contacts load if one is still pending.
		if (updateContactsTask != null)
			updateContactsTask.cancel(true);
	}
}
