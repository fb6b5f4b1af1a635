/*
 * Shows the list of terms in a custom list view, using an adapter built over an initially empty
 * list. Unlike the outline screen, it sets the adapter only once in onCreate and has no refresh in
 * onResume.
 */
package com.talnetec.ixvaren.ui.home.app.education.course;

import android.os.Bundle;
import android.view.View;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.app.education.course.view.ChooseCourseTermAdapter;
import com.talnetec.ixvaren.ui.home.app.education.course.view.ChooseCourseTermListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择学期
 */
public class ChooseCourseTermActivity extends BaseHeaderActivity {
	/**
	 * Starts empty and is handed to the adapter; this activity never fills it.
	 */
	private List<BaseModel> bms = new ArrayList<BaseModel>();
	private ChooseCourseTermListView lv_cct;
	private ChooseCourseTermAdapter chooseCourseTermAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_course_term);
		setHeaderCenterTextStr(App.getCurrentUser().getUserName());
		initViews();
		initData();
	}

	private void initViews() {
		lv_cct = (ChooseCourseTermListView) findViewById(R.id.lv_choose_course_term);
	}

	private void initData() {
		// The adapter is attached only after initViews has found the list view, so this order of
		// calls in onCreate must be kept.
		chooseCourseTermAdapter = new ChooseCourseTermAdapter(bms, this);
		lv_cct.setAdapter(chooseCourseTermAdapter);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
}
