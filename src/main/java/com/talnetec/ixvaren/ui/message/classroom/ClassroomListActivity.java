/*
 * A screen listing classrooms in a ClassroomListView, showing either all classrooms or only
 * subscribed ones. The choice comes from the "key_boolean" extra and can be switched from a header
 * popup. The list view and a ClassroomAdapter share one list, and the adapter uses this screen's
 * loading view. The search box switches a single button between search and cancel modes: search
 * sets the list's key and refreshes, while cancel clears the key or hides the button. Classroom
 * events replace matching items in place.
 */
package com.talnetec.ixvaren.ui.message.classroom;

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
import com.talnetec.ixvaren.model.Classroom;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateClassroomAndClassroomMessageEvent;
import com.talnetec.ixvaren.util.OnSearchSuccessListener;
import com.talnetec.ixvaren.widget.window.ActionItem;
import com.talnetec.ixvaren.widget.window.CommonCategoryWindow;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClassroomListActivity extends BaseHeaderActivity implements OnSearchSuccessListener {

	private EditText edtSearch;

	private TextView tvSearch;

	private ClassroomListView lvServing;

	private List<BaseModel> servingModels;

	private ClassroomAdapter servingAdapter;

	/** true:所有 false:已订阅 */
	private boolean isGetAllClassroom;

	/** false:取消和查找 为true是搜索 */
	private boolean isSerchMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classroom_list);
		// If the extra is missing, the default is true, which shows all classrooms.
		isGetAllClassroom = getIntent().getBooleanExtra("key_boolean", true);
		setHeaderCenterTextRes(isGetAllClassroom ? R.string.all_classroom : R.string.my_classroom);

		Drawable drawableRight = getResources().getDrawable(R.drawable.show_category_arrow_selector);
		// setCompoundDrawables draws only within explicit bounds, so the arrow is given its
		// minimum size here.
		drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
		tvHeaderCenter.setCompoundDrawables(null, null, drawableRight, null);
		tvHeaderCenter.setOnClickListener(this);
		init();
	}

	private final void init() {
		lvServing = (ClassroomListView) findViewById(R.id.mlv_serving);
		tvSearch = (TextView) findViewById(R.id.tv_search);
		edtSearch = (EditText) findViewById(R.id.edt_search);

		lvServing.setGetAllServing(isGetAllClassroom);
		// This list is passed to the adapter, and the event handler below edits it in place; the
		// adapter sees those edits because both hold the same reference.
		servingModels = new ArrayList<>();

		servingAdapter = new ClassroomAdapter(servingModels, this);

		// The adapter's subscribe and unsubscribe tasks show this activity's loading view instead
		// of the adapter's fallback.
		servingAdapter.setSimpleLoadingView(getSimpleLoadingView());

		lvServing.setAdapter(servingAdapter);

		edtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty text means cancel mode and any text means search mode; typing "a" makes
				// the button read search.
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
				// Shows the button again only if a cancel had hidden it.
				if (hasFocus && tvSearch.getVisibility() == View.GONE) {
					tvSearch.setVisibility(View.VISIBLE);
				}
			}
		});

		String apId = getIntent().getStringExtra("app_id");

		tvSearch.setOnClickListener(this);

		// Forwards the optional "app_id" extra to the list view.
		lvServing.setAppId(apId);

		// This activity is the list view's OnSearchSuccessListener, called back through
		// onSearchSuccess.
		lvServing.setOnSearchCanceledListener(this);

	}

	@Override
	protected boolean needRegisterEventBus() {
		return true;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_search:
			SoftInputUtil.hideSoftKeyboard(edtSearch);
			if (isSerchMode) {
				// The typed text becomes the list's key before the reload.
				lvServing.setKey(edtSearch.getText().toString());
				lvServing.refreshNew();
			} else {
				// If no key is active, cancel just hides the button and moves focus off the search
				// box; otherwise it clears the key and reloads the unfiltered list.
				if (lvServing.getCurKey().equals("")) {
					tvSearch.setVisibility(View.GONE);
					lvServing.requestFocus();
				} else {
					lvServing.setKey("");
					lvServing.refreshNew();
				}
			}
			break;
		case R.id.header_center:
			showCategoryWindow(v);
			break;
		}
	}

	private void showCategoryWindow(View v) {
		List<ActionItem> mActionItems = new ArrayList<>();
		ActionItem ai;
		ai = new ActionItem(R.string.all_classroom);
		ai.setSelected(isGetAllClassroom);
		mActionItems.add(ai);
		ai = new ActionItem(R.string.my_classroom);
		ai.setSelected(!isGetAllClassroom);
		mActionItems.add(ai);

		CommonCategoryWindow peopleCW = new CommonCategoryWindow(this, mActionItems) {
			@Override
			public void onActionItemClick(int position) {
				// Position 0 means all classrooms and 1 means subscribed ones; picking the current
				// choice returns early without a reload.
				switch (position) {
				case 0:
					if (isGetAllClassroom)
						return;
					isGetAllClassroom = true;
					break;
				case 1:
					if (!isGetAllClassroom)
						return;
					isGetAllClassroom = false;
					break;
				}

				setHeaderCenterTextRes(isGetAllClassroom ? R.string.all_classroom : R.string.my_classroom);
				lvServing.setGetAllServing(isGetAllClassroom);
				lvServing.refreshNew();
			}

		};
		peopleCW.show(v);
	}

	@Override
	public void onSearchSuccess() {
		// After a search, an empty key hides the button and clears the box; in every case the
		// screen returns to cancel mode.
		if (lvServing.getKey().equals("")) {
			tvSearch.setVisibility(View.GONE);
			edtSearch.setText("");
			lvServing.requestFocus();
		}
		isSerchMode = false;
		tvSearch.setText(R.string.cancel);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onInsertOrUpdateClassroomAndClassroomMessageEvent(InsertOrUpdateClassroomAndClassroomMessageEvent event) {
		Classroom classroom = event.getClassroom();
		if (classroom == null)
			return;

		// Matching relies on equals; classrooms not currently listed are ignored, and matches are
		// replaced at the same position.
		int location = servingModels.indexOf(classroom);
		if (location == -1)
			return;

		servingModels.set(location, classroom);
		servingAdapter.notifyDataSetChanged();
	}

}
