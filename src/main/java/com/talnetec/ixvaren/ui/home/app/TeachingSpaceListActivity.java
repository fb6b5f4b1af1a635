/*
 * Shows live rooms grouped by college in an expandable list, with a filter between all rooms and
 * joined rooms, and a flat search list that replaces the grouped list while the search box has
 * text. The full room list is fetched once. On success, genGroupList and then
 * genCurrentLiveRoomList derive the groups and the per-group children that the expandable adapter
 * displays. Switching the filter rebuilds the children lists in place. Typing filters the fetched
 * list into the list behind the search adapter.
 */
package com.talnetec.ixvaren.ui.home.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.TeachingBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.LiveRoom;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.widget.window.ActionItem;
import com.talnetec.ixvaren.widget.window.CommonCategoryWindow;

import java.util.ArrayList;
import java.util.List;

public class TeachingSpaceListActivity extends BaseHeaderActivity implements
ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {

	private ExpandableListView lv;
	/**
	 * Read in onCreate from the intent extra "key_boolean", defaulting to true;
	 * genCurrentLiveRoomList uses it to keep every room or only joined ones.
	 */
	private boolean isShowAll = true; // 是否显示全部的直播室，否的话显示已加入的直播室
	private List<BaseModel> allLiveRoomList = null; // 所有的直播室
	private List<String> groupList; // 存放组名，即所有直播室的学校名字的集合
	/**
	 * Outer index matches groupList index: child list i holds the shown rooms whose college is
	 * groupList.get(i). After the first build, genCurrentLiveRoomList clears and refills these
	 * inner lists instead of replacing them.
	 */
	private List<List<BaseModel>> curLiveRoomList; // 存放当前显示的所有直播室，按学校分组
	private LiveRoomExpandableAdapter adapter;

	private ListView forSearchLv;
	private EditText edtSearch;
	/**
	 * Same list object handed to forSearchAdapter, so search clears and refills it and then
	 * notifies the adapter rather than assigning a new list.
	 */
	private List<BaseModel> forSearchLiveRoomList; // 存放搜索结果
	private TeachingSpaceAdapter forSearchAdapter;

	private String appId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teaching_space_list);

		isShowAll = getIntent().getBooleanExtra("key_boolean", true);
		appId = getIntent().getStringExtra("app_id");

		setHeaderCenterTextRes(isShowAll ? R.string.all_serving
				: R.string.my_service);

		// Bounds must be set by hand because setCompoundDrawables draws with the drawable's
		// current bounds, unlike the WithIntrinsicBounds variant.
		Drawable drawable = getResources().getDrawable(
				R.drawable.show_category_arrow_selector);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		tvHeaderCenter
		.setCompoundDrawables(null, null, drawable, null);
		// Header title clicks reach onClick, which opens the all/joined filter window.
		tvHeaderCenter.setOnClickListener(this);

		init();
	}

	private void init() {

		lv = (ExpandableListView) findViewById(R.id.lv);
		lv.setOnGroupCollapseListener(this);
		lv.setOnGroupExpandListener(this);

		forSearchLv = (ListView) findViewById(R.id.mlv_serving);
		edtSearch = (EditText) findViewById(R.id.edt_search);
		forSearchLiveRoomList = new ArrayList<BaseModel>();
		forSearchAdapter = new TeachingSpaceAdapter(forSearchLiveRoomList,
				this);
		forSearchLv.setAdapter(forSearchAdapter);

		edtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filters on every edit, so deleting the last character restores the grouped list
				// at once.
				search(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		getAllLiveRoom();
	}

	/**
	 * 传进来字符串，如果为空，则显示原来的，否则显示搜索到的
	 * 
	 * @param key
	 */
	private void search(String key) {
		// Empty text hides the search list and shows the grouped list again; the previous search
		// results are left in place until the next search.
		if (StringUtil.isEmpty(key)) {
			lv.setVisibility(View.VISIBLE);
			forSearchLv.setVisibility(View.GONE);
		} else {
			lv.setVisibility(View.GONE);
			forSearchLv.setVisibility(View.VISIBLE);
			forSearchLiveRoomList.clear();

			// Before the fetch succeeds allLiveRoomList is null, so a search then shows an empty
			// result list.
			if (allLiveRoomList != null)
			for (BaseModel p : allLiveRoomList) {
				LiveRoom lr = (LiveRoom) p;
				// Each keystroke rescans the whole fetched list; the matching rule lives in
				// LiveRoom.isMatchingSearchKey.
				if (lr.isMatchingSearchKey(key))
					forSearchLiveRoomList.add(lr);
			}
			forSearchAdapter.notifyDataSetChanged();
		}
	}

	private void getAllLiveRoom() {
		// Passes an empty string to getLiveRoomList; allLiveRoomList is assigned only in
		// onExecuteSucceeded.
		new BizDataAsyncTask<List<BaseModel>>(getSimpleLoadingView()) {

			@Override
			protected List<BaseModel> doExecute() throws ZYException,
			BizFailure {
				return TeachingBiz.getLiveRoomList("");
			}

			@Override
			protected void onExecuteSucceeded(List<BaseModel> data) {
				allLiveRoomList = data;

				// Groups must be built first: genCurrentLiveRoomList sizes its outer list from
				// groupList and looks up each room's college there.
				genGroupList();

				genCurrentLiveRoomList();

				// The adapter is created only here, so it stays null until the first load
				// succeeds; the null check on allLiveRoomList in showCategoryWindow keeps it from
				// being used before then.
				adapter = new LiveRoomExpandableAdapter(
						TeachingSpaceListActivity.this, groupList,
						curLiveRoomList);
				adapter.setSimpleLoadingView(getSimpleLoadingView());
				lv.setAdapter(adapter);

			}
		}.execute();
	}

	/**
	 * 获得所有直播室的学校列表，用做组列表
	 */
	private void genGroupList() {
		// Collects distinct colleges in first-seen order, for example colleges A, B, A give groups
		// [A, B]. Groups come from all rooms even in joined-only mode, so a college with no joined
		// room still shows as an empty group.
		groupList = new ArrayList<String>();
		for (BaseModel p : allLiveRoomList) {
			LiveRoom lr = (LiveRoom) p;
			String college = lr.getCollege();
			if (groupList.indexOf(college) == -1) {
				groupList.add(college);
			}
		}
	}

	/**
	 * 生成当前显示的所有直播室列表
	 */
	private void genCurrentLiveRoomList() {
		// The first call builds one empty child list per group; later calls only clear them, which
		// relies on groupList keeping the same size, true here because allLiveRoomList is loaded
		// once.
		if (curLiveRoomList == null) {
			curLiveRoomList = new ArrayList<List<BaseModel>>();
			for (int i = 0; i < groupList.size(); i++) {
				curLiveRoomList.add(new ArrayList<BaseModel>());
			}
		} else {
			for (List<BaseModel> child : curLiveRoomList) {
				child.clear();
			}
		}

		for (BaseModel p : allLiveRoomList) {
			LiveRoom lr = (LiveRoom) p;
			// 如果显示的是所有直播室，或者该直播室为已加入的直播室，则列入显示的列表
			if (isShowAll || lr.isJoined()) {
				int index = groupList.indexOf(lr.getCollege());
				if (index != -1)
					curLiveRoomList.get(index).add(lr);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.header_center:
			// While search text is present the grouped list is hidden, so the filter window is not
			// opened.
			if (!StringUtil.isEmpty(edtSearch.getText().toString()))
				break;
			showCategoryWindow(v);
			break;
		}
	}

	private void showCategoryWindow(View v) {
		List<ActionItem> actionItems = new ArrayList<ActionItem>();
		ActionItem item = new ActionItem(R.string.all_serving);
		item.setSelected(isShowAll);
		actionItems.add(item);
		item = new ActionItem(R.string.my_service);
		item.setSelected(!isShowAll);
		actionItems.add(item);

		CommonCategoryWindow wnd = new CommonCategoryWindow(this, actionItems) {

			@Override
			public void onActionItemClick(int position) {
				// Position 0 is "all" and position 1 is "mine", matching the order the items were
				// added; picking the entry already selected returns without any rebuild.
				switch (position) {
				case 0:
					if (isShowAll)
						return;
					isShowAll = true;
					break;
				case 1:
					if (!isShowAll)
						return;
					isShowAll = false;
					break;
				}

				// The title changes even before data has loaded; the lists are only rebuilt once
				// allLiveRoomList exists.
				setHeaderCenterTextRes(isShowAll ? R.string.all_serving
						: R.string.my_service);

				if (allLiveRoomList == null)
					return;
				genGroupList();
				genCurrentLiveRoomList();
				adapter.notifyDataSetChanged();
			}
		};

		wnd.show(v);
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		// Expanding or collapsing a group hides the soft keyboard of the search box.
		SoftInputUtil.hideSoftKeyboard(edtSearch);
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		SoftInputUtil.hideSoftKeyboard(edtSearch);
	}

}
