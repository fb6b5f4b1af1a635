/*
 * Course search screen that can be opened with a key_string extra. The extra only fills the text
 * field and is not given to the list view here, so it reaches the list only when search() runs
 * from the button or from the keyboard's search action. While the field holds non-blank text the
 * button reads search, and it reads cancel otherwise; tapping cancel closes the screen.
 */
package com.talnetec.ixvaren.ui.teaching;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.teaching.view.SearchCourseAdapter;
import com.talnetec.ixvaren.ui.teaching.view.SearchCourseListView;

import java.util.ArrayList;
import java.util.List;

public class SearchTeachingActivity extends BaseActivity {

	private EditText edtSearch;
	private TextView tvSearch;
	private SearchCourseListView lvCourse;
	private SearchCourseAdapter courseAdapter;
	private List<BaseModel> courseList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_teaching);

		initView();
	}

	private void initView() {

		// The background is set on the root of the view tree that holds ll_container, not on the
		// container itself.
		findViewById(R.id.ll_container).getRootView().setBackgroundResource(R.drawable.bg);

		tvSearch = (TextView) findViewById(R.id.tv_search);
		edtSearch = (EditText) findViewById(R.id.edt_search);
		String keyWord = getIntent().getStringExtra("key_string");
		courseList = new ArrayList<>();
		lvCourse = (SearchCourseListView) findViewById(R.id.lv_course);
		courseAdapter = new SearchCourseAdapter(courseList, this);
		lvCourse.setAdapter(courseAdapter);
		tvSearch.setOnClickListener(this);

		edtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.toString().trim().length() > 0) {
					tvSearch.setText(R.string.search);
				} else {
					tvSearch.setText(R.string.cancel);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
		
		// An absent or empty extra leaves the field untouched, so onTextChanged never runs and the
		// button keeps the text the layout gives it.
		if (!StringUtil.isEmpty(keyWord)) {
			edtSearch.setText(keyWord);
		}
	}


	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.tv_search) {
			if (edtSearch.getText().toString().trim().length() == 0) {
				finish();
			} else {
				search();
			}
		}
	}

	/**
	 * Blank input shows the please_input_keyword prompt and leaves the list as it was. Otherwise
	 * the trimmed text becomes the keyword before refreshNew, so " math " searches for "math".
	 */
	private void search() {
		SoftInputUtil.hideSoftKeyboard(edtSearch);
		String search = edtSearch.getText().toString().trim();
		if (search.length() == 0) {
			App.Logger.t(this, R.string.please_input_keyword);
			return;
		}
		lvCourse.setKeyword(search);
		lvCourse.refreshNew();
	}

}
