/*
 * Shows the list of course outlines in a custom list view. The adapter is built over an initially
 * empty list, bms. onResume calls refreshNew on that list view each time the screen becomes
 * visible. This includes the first time, because onCreate has already set up the view and its
 * adapter by then.
 */
package com.talnetec.ixvaren.ui.home.app.education.course;

import android.os.Bundle;
import android.view.View;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.app.education.course.view.ChooseCourseOutlineAdapter;
import com.talnetec.ixvaren.ui.home.app.education.course.view.ChooseCourseOutlineListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择课程体系
 */
public class ChooseCourseOutlineActivity extends BaseHeaderActivity {
	/**
	 * Starts empty and is given to the adapter; this activity never adds items to it.
	 */
	private List<BaseModel> bms = new ArrayList<BaseModel>();
	private ChooseCourseOutlineListView lv_cco;
	private ChooseCourseOutlineAdapter chooseCourseOutlineAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_course_outline);
		setHeaderCenterTextStr(App.getCurrentUser().getUserName());
		initViews();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume always follows onCreate, so lv_cco already has its adapter when this runs.
		lv_cco.refreshNew();
	}

	private void initViews() {
		lv_cco = (ChooseCourseOutlineListView) findViewById(R.id.lv_choose_course_outline);
	}

	private void initData() {
		chooseCourseOutlineAdapter = new ChooseCourseOutlineAdapter(bms, this);
		lv_cco.setAdapter(chooseCourseOutlineAdapter);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
}
