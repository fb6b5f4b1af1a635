/*
 * Shows a teacher's material files: once the activity is created, it finds the list view, turns
 * off pull-to-refresh, gives it the teacher id and attaches an adapter over a list that starts
 * empty.
 */
package com.talnetec.ixvaren.ui.teaching.teacher;

import android.os.Bundle;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.teaching.view.TeacherOfMaterialAdapter;
import com.talnetec.ixvaren.ui.teaching.view.TeacherOfMaterialListView;

import java.util.ArrayList;
import java.util.List;

public class TabFragmentMaterial extends BaseTeacherTabFragment {

	private TeacherOfMaterialListView lvFile;
	private TeacherOfMaterialAdapter teacherOfMaterialAdapter;
	private List<BaseModel> fileList;

	@Override
	protected int getContentViewID() {
		return R.layout.tab_fragment_matreial;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		lvFile = (TeacherOfMaterialListView) findViewById(R.id.lv_file);
		lvFile.setPullRefreshEnable(false);
		// teacher must already be set through setTeacher before this runs.
		lvFile.setTeacherId(teacher.getId());
		fileList = new ArrayList<BaseModel>();
		teacherOfMaterialAdapter = new TeacherOfMaterialAdapter(fileList, getActivity());
		lvFile.setAdapter(teacherOfMaterialAdapter);
	}

	/**
	 * Course data updates do not change this tab.
	 */
	@Override
	protected void onUpdateCourseData() {

	}
}
