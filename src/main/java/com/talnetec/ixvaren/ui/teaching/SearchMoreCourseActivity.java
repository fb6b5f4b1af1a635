/*
 * Shows a course search list seeded with the keyword from the search_key extra and lets the user
 * search again. The right-hand button reads search while the field holds non-blank text and cancel
 * otherwise, and tapping it as cancel closes the screen. The button and the keyboard's search
 * action both lead to search(), which trims the text, makes it the list view's keyword and calls
 * refreshNew.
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

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.teaching.view.SearchCourseAdapter;
import com.talnetec.ixvaren.ui.teaching.view.SearchCourseListView;

import java.util.ArrayList;
import java.util.List;

public class SearchMoreCourseActivity extends BaseActivity {

	private EditText edtSearch;
	private TextView tvSearch;
	private SearchCourseListView lvCourse;
	private SearchCourseAdapter courseAdapter;
	private List<BaseModel> courseList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_more_course);

		init();
	}

	private void init() {
		String search = getIntent().getStringExtra("search_key");
		courseList = new ArrayList<>();
		lvCourse = (SearchCourseListView) findViewById(R.id.lv_course);
		// The incoming keyword is handed to the list view before the adapter is attached and
		// before the field is filled.
		lvCourse.setKeyword(search);
		courseAdapter = new SearchCourseAdapter(courseList, SearchMoreCourseActivity.this);
		lvCourse.setAdapter(courseAdapter);
		tvSearch = (TextView) findViewById(R.id.tv_search);
		edtSearch = (EditText) findViewById(R.id.edt_search);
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
		// The field is filled after the watcher is attached, so onTextChanged runs once and the
		// button label matches the initial keyword. If the field were filled earlier, the label
		// would keep its layout text.
		edtSearch.setText(search);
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

	private void search() {
		SoftInputUtil.hideSoftKeyboard(edtSearch);
		// The text is trimmed, so "  java " searches for "java". Blank input from the keyboard's
		// search key shows a prompt, while the button closes the screen instead.
		String search = edtSearch.getText().toString().trim();
		if (search.length() == 0) {
			App.Logger.t(SearchMoreCourseActivity.this, R.string.please_input_keyword);
			return;
		}
		lvCourse.setKeyword(search);
		lvCourse.refreshNew();
	}
}
