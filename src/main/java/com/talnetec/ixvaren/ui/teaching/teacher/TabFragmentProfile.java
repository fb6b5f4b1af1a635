/*
 * Shows a teacher's profile as a course list whose non-selectable header holds the teacher's about
 * text. The header is inflated and added before the adapter is attached, and the adapter starts
 * with an empty course list.
 */
package com.talnetec.ixvaren.ui.teaching.teacher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.teaching.view.TeachingAllCourseAdapter;

import java.util.ArrayList;

public class TabFragmentProfile extends BaseTeacherTabFragment {
	private TextView tvTeacherAbout;
	private TeachingAllCourseAdapter teachingAllCourseAdapter;
	private ListView lvAllCource;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	private void init() {
		lvAllCource = (ListView) findViewById(R.id.lv_all_source);
		teachingAllCourseAdapter = new TeachingAllCourseAdapter(getActivity(),
				new ArrayList<>());
		View headerView = getHeaderView();
		// Added before setAdapter; the false argument makes the header row non-selectable.
		lvAllCource.addHeaderView(headerView, null,false);
		lvAllCource.setAdapter(teachingAllCourseAdapter);

		// tvTeacherAbout is assigned inside getHeaderView, so this must follow that call; a null
		// about text is shown as empty.
		tvTeacherAbout.setText(teacher.getAbout() == null ? "" : teacher.getAbout().trim());// 个人简介
	}

	private View getHeaderView() {

		View headerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.item_tuser_detail_header, null);
		 // Assigns the field as a side effect, besides returning the header view.
		 tvTeacherAbout=(TextView) headerView.findViewById(R.id.tv_teacher_about);
		return headerView;
	}

	@Override
	protected int getContentViewID() {
		return R.layout.tab_fragment_profile;
	}

	@Override
	protected void onUpdateCourseData() {

	}
}
