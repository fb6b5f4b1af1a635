/*
 * Lists groups through GroupListView and switches between all groups and the user's own from a
 * header popup. A search box has a button that doubles as search and cancel. Loads are driven by
 * calling setGetAllServing, setKey and refreshNew on the list. The list calls back
 * onSearchSuccess, registered through setOnSearchCanceledListener, to tidy the search controls.
 * groupList is shared with the adapter and kept in sync through InsertOrUpdateOrgEvent, and the
 * header right button opens CreateGroupActivity.
 */
package com.talnetec.ixvaren.ui.home.app.group;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixvaren.android.utils.SoftInputUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateOrgEvent;
import com.talnetec.ixvaren.util.OnSearchSuccessListener;
import com.talnetec.ixvaren.widget.window.ActionItem;
import com.talnetec.ixvaren.widget.window.CommonCategoryWindow;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 组织列表页面
 * */

public class GroupListActivity extends BaseHeaderActivity implements OnSearchSuccessListener {
	private GroupListView lvGroup;// ListView控件
	private GroupListAdapter adapter;

	/**
	 * Same instance the adapter holds; the event handler edits it in place before
	 * notifyDataSetChanged.
	 */
	private List<BaseModel> groupList = new ArrayList<BaseModel>();

	private EditText edtSearch;
	private TextView tvSearch;

	/**
	 * 是否显示所有组
	 */
	private boolean isGetAll;
	/**
	 * True while the box holds text, so the button runs a search; false means it cancels.
	 */
	private boolean isSerchMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_list);

		// Defaults to all groups when the extra is absent.
		isGetAll = getIntent().getBooleanExtra("key_boolean", true);
		setHeaderCenterTextRes(isGetAll ? R.string.all_group : R.string.my_group);
		Drawable img = getResources().getDrawable(
				R.drawable.show_category_arrow_selector);
		// setCompoundDrawables draws nothing without bounds, so the arrow first gets its minimum
		// size.
		img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
		tvHeaderCenter.setCompoundDrawables(null, null, img, null);
		// The title doubles as the category switch, handled in onClick.
		tvHeaderCenter.setOnClickListener(this);

		setHeaderRightBgRes(R.drawable.quick_selector);
		init();
	}

	@Override
	protected void onClickHeaderRight() {
		Intent i = new Intent(GroupListActivity.this, CreateGroupActivity.class);
		startActivity(i);
	}

	private void init() {
		tvSearch = (TextView) findViewById(R.id.tv_search);
		edtSearch = (EditText) findViewById(R.id.edt_search);

		tvSearch.setOnClickListener(this);
		edtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 如果内容长度减小到0
				if (s.length() == 0) {
					tvSearch.setText(R.string.cancel);
					isSerchMode = false;
				} else {
					tvSearch.setText(R.string.search);
					isSerchMode = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		edtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the box again brings back a button hidden by an earlier cancel.
				if (hasFocus) {
					if (tvSearch.getVisibility() == View.GONE) {
						tvSearch.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		lvGroup = (GroupListView) findViewById(R.id.lv_group);
		// isGetAll selects which set the list loads.
		lvGroup.setGetAllServing(isGetAll);
		lvGroup.setOnSearchCanceledListener(this);
		adapter = new GroupListAdapter(groupList, this);
		lvGroup.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.header_center:
			showCategoryWindow(v);
			break;
		case R.id.tv_search:
			SoftInputUtil.hideSoftKeyboard(edtSearch);
			// With text in the box, the typed key starts a new load.
			if (isSerchMode) {
				lvGroup.setKey(edtSearch.getText().toString());
				lvGroup.refreshNew();
			} else {
				// With an empty box and no key applied, the button is hidden and focus leaves the
				// box. With a key still applied, clearing it reloads the unfiltered list.
				if (lvGroup.getCurKey().equals("")) {
					tvSearch.setVisibility(View.GONE);
					lvGroup.requestFocus();
				} else {
					lvGroup.setKey("");
					lvGroup.refreshNew();
				}
			}

			break;
		}
	}

	private void showCategoryWindow(View v) {
		List<ActionItem> items = new ArrayList<ActionItem>();
		// Item order matters: index 0 is all groups and index 1 the user's own, matching actionId
		// in onActionItemClick.
		ActionItem item = new ActionItem(R.string.all_group);
		item.setSelected(isGetAll);
		items.add(item);
		item = new ActionItem(R.string.my_org);
		item.setSelected(!isGetAll);
		items.add(item);
		new CommonCategoryWindow(GroupListActivity.this, items) {

			@Override
			public void onActionItemClick(int actionId) {
				// Picking the category already shown returns early and skips a reload. An unknown
				// id falls through and reloads with isGetAll unchanged.
				switch (actionId) {
				case 0:
					// 全部
					if (isGetAll)
						return;
					isGetAll = true;
					break;
				case 1:
					// 我的
					if (!isGetAll)
						return;
					isGetAll = false;
					break;
				default:
					break;
				}
				setHeaderCenterTextRes(isGetAll ? R.string.all_group : R.string.my_org);
				lvGroup.setGetAllServing(isGetAll);
				lvGroup.refreshNew();
			}
		}.show(v);
	}

	@Override
	public void onSearchSuccess() {
		// An empty key means the load was unfiltered, so the search controls are reset and hidden.
		if (lvGroup.getKey().equals("")) {
			tvSearch.setVisibility(View.GONE);
			edtSearch.setText("");
			lvGroup.requestFocus();
		}
		// Returns to cancel mode whether or not a key is applied.
		isSerchMode = false;
		tvSearch.setText(R.string.cancel);
	}
	
	@Override
	protected boolean needRegisterEventBus() {
		return true;
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onInsertOrUpdateOrgEvent(InsertOrUpdateOrgEvent event) {
		Organization org = event.getOrg();
		// Only used to decide whether an organization not yet listed gets inserted.
		int state = org.getState();
		//如果事件记为删除，那么从列表中删除，否则更新或加入列表
		if (event.getExtraAction() != null && event.getExtraAction() == ExtraAction.DELETE_ORG)
			groupList.remove(org);
		else {
			// Lookup uses Organization.equals. A listed match is replaced by the event's instance.
			int index = groupList.indexOf(org);
			if (index == -1) {
				// 如果已加入该组织，那么添加到列表顶部
				if (state == 1)
					groupList.add(0, org);
			} else
				groupList.set(index, org);
		}
		
		// Redraws after whichever branch ran.
		adapter.notifyDataSetChanged();
	}
}
