/*
 * Lists wee-course groups in a WeeCourseListView that fetches its own pages, while this activity
 * drives it by setting the app id and the all/mine flag, pushing the search key and requesting
 * fresh loads. The search button switches between search and cancel depending on whether the box
 * has text. That mode is kept in isSerchMode and shared by the text watcher, onClick and
 * onSearchSuccess. Organization changes arriving from the event bus or the agreement callbacks are
 * patched straight into groupList, the list behind the adapter, and the adapter is then notified.
 */
package com.talnetec.ixvaren.ui.home.app;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixvaren.android.utils.SoftInputUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.app.group.CreateGroupActivity;
import com.talnetec.ixvaren.ui.home.app.group.GroupListAdapter;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateOrgEvent;
import com.talnetec.ixvaren.util.OnSearchSuccessListener;
import com.talnetec.ixvaren.widget.window.ActionItem;
import com.talnetec.ixvaren.widget.window.CommonCategoryWindow;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WeeCourseListActivity extends BaseHeaderActivity implements OnSearchSuccessListener{

	private WeeCourseListView lvGroup;
	private EditText edtSearch;
	private TextView tvSearch;
	private boolean isSerchMode; // 搜索模式，true表示搜索，false表示取消

	private boolean isGetAll;
	private GroupListAdapter adapter;
	private List<BaseModel> groupList = new ArrayList<BaseModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wee_course);

		// Defaults to all wee courses when the intent carries no "key_boolean" extra.
		isGetAll = getIntent().getBooleanExtra("key_boolean", true);
		setHeaderCenterTextRes(isGetAll ? R.string.all_wee_course
				: R.string.my_wee_course);

		Drawable drawable = getResources().getDrawable(
				R.drawable.show_category_arrow_selector);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		tvHeaderCenter
				.setCompoundDrawables(null, null, drawable, null);
		tvHeaderCenter.setOnClickListener(this);

		// 用户类型为1时可以创建群组
		if (App.getCurrentUser().getUserType() == 1) {
			setHeaderRightBgRes(R.drawable.quick_selector);
		}
		init();
	}

	/**
	 * 点击请求创建小组
	 */
	@Override
	protected void onClickHeaderRight() {
		// Checked again here so the header-right click does nothing for other user types.
		if (App.getCurrentUser().getUserType() == 1) {
			// 跳到创建小组
			Intent intent = new Intent(this, CreateGroupActivity.class);
			intent.putExtra("create_group_for_wee_course", true);
			startActivity(intent);
		}
	}
	private void init() {
		tvSearch = (TextView) findViewById(R.id.tv_search);
		edtSearch = (EditText) findViewById(R.id.edt_search);
		tvSearch.setOnClickListener(this);
		edtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every edit, including the setText("") in onSearchSuccess.
				if (s.length() == 0) {
					tvSearch.setText(R.string.cancel);
					isSerchMode = false;
				} else {
					tvSearch.setText(R.string.search);
					isSerchMode = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		edtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Brings back the button that a cancel with no active key had hidden.
				if (hasFocus && tvSearch.getVisibility() == View.GONE)
					tvSearch.setVisibility(View.VISIBLE);
			}
		});

		lvGroup = (WeeCourseListView) findViewById(R.id.lv_group);
		String appId = getIntent().getStringExtra("app_id");
		lvGroup.setAppId(appId);
		lvGroup.setGetAllServing(isGetAll);
		lvGroup.setOnSearchCanceledListener(this);
		// The adapter wraps groupList itself; the org callbacks and the event handler mutate that
		// list and then notify.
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
			// In search mode the typed text becomes the key and the list reloads from the start.
			if (isSerchMode) {
				lvGroup.setKey(edtSearch.getText().toString());
				lvGroup.refreshNew();
			} else {
				// curKey starts as "" and reflects the results on screen, so cancelling while
				// unfiltered results are shown only hides the button and moves focus to the list;
				// otherwise the key is cleared and the unfiltered list is reloaded.
				if (lvGroup.getCurKey().equals("")) {
					tvSearch.setVisibility(View.GONE);
					lvGroup.requestFocus();
				} else {
					lvGroup.setKey("");
					lvGroup.refreshNew();
				}
			}

		}
	}

	private void showCategoryWindow(View v) {
		List<ActionItem> actionItems = new ArrayList<ActionItem>();
		ActionItem item = new ActionItem(R.string.all_wee_course);
		item.setSelected(isGetAll);
		actionItems.add(item);
		item = new ActionItem(R.string.my_wee_course);
		item.setSelected(!isGetAll);
		actionItems.add(item);

		CommonCategoryWindow wnd = new CommonCategoryWindow(this, actionItems) {

			@Override
			public void onActionItemClick(int position) {
				switch (position) {
				case 0:
					if (isGetAll)
						return;
					isGetAll = true;
					break;
				case 1:
					if (!isGetAll)
						return;
					isGetAll = false;
					break;
				}

				setHeaderCenterTextRes(isGetAll ? R.string.all_wee_course
						: R.string.my_wee_course);
				// Only the filter changes; the current key is kept, so an active search reruns
				// under the new filter.
				lvGroup.setGetAllServing(isGetAll);
				lvGroup.refreshNew();
			}
		};

		wnd.show(v);
	}

	public void onCreateOrgAgreed(Organization org) {
		groupList.add(0, org);
		adapter.notifyDataSetChanged();
	}
	public void onJoinOrgAgreed(Organization org) {
		// Lookup uses indexOf, so matching follows Organization.equals; an org not in the list is
		// ignored.
		int index = groupList.indexOf(org);
		if (index != -1) {
			((Organization) groupList.get(index)).setState(1);
			adapter.notifyDataSetChanged();
		}
	}
	public void onJoinOrgDisagreed(Organization org) {
		int index = groupList.indexOf(org);
		if (index != -1) {
			((Organization) groupList.get(index)).setState(0);
			adapter.notifyDataSetChanged();
		}
	}
	public void onExitOrg(Organization org) {
		int index = groupList.indexOf(org);
		if (index != -1) {
			((Organization) groupList
					.get(index)).setState(0);
			adapter.notifyDataSetChanged();
		}
	}
	@Override
	protected boolean needRegisterEventBus() {
		return true;
	}

	@Override
	public void onSearchSuccess() {
		// After a load with an empty key the search UI collapses: the button hides, the box is
		// cleared and focus moves to the list.
		if (lvGroup.getKey().equals("")) {
			tvSearch.setVisibility(View.GONE);
			edtSearch.setText("");
			lvGroup.requestFocus();
		}
		// Clearing the box already ran the text watcher; these lines set cancel mode and its label
		// in every case, so after any search the button offers to cancel.
		isSerchMode = false;
		tvSearch.setText(R.string.cancel);
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onInsertOrUpdateOrgEvent(InsertOrUpdateOrgEvent event) {
		Organization o = event.getOrg();
		int state = o.getState();
		// 如果是删除群组
		if (event.getExtraAction() != null && event.getExtraAction() == ExtraAction.DELETE_ORG) {
			groupList.remove(o);
		}
		// 是更新组织
		else {
			// An update replaces a listed org in place; an unlisted org is inserted at the top
			// only when its state is 1, otherwise the event adds nothing.
			int index = groupList.indexOf(o);
			// 列表中没有该组织
			if (index == -1) {
				// 状态为1时插入到列表头部
				if (state == 1)
					groupList.add(0, o);
			} else
				groupList.set(index, o);
		}
		adapter.notifyDataSetChanged();
	}
}
