/*
 * Simpler course tab base that carries only a TCourse1. Subclasses give a layout id through
 * getContentViewID, and onCreateView inflates it to fill the container. setCourse stores a course
 * without notice, while updateCourseData stores it and then calls onUpdateCourseData. EventBus
 * registration in onCreate is undone in onDestroy when needRegisterEventBus returns true in both
 * calls.
 */
package com.talnetec.ixvaren.ui.teaching.course;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.talnetec.ixvaren.ui.teaching.model.TCourse1;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseCourseTabFragment1 extends Fragment {
	protected TCourse1 tCourse;
	protected static final String TAG = "BASE_COURSE_TAB_FRAGMENT";
	
	protected View baseView;
	
	protected RadioGroup rpTabs;
	
	protected abstract int getContentViewID();
	
	protected boolean needRegisterEventBus() {
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (needRegisterEventBus())
			EventBus.getDefault().register(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		// No parent is passed, so the root's XML layout params are lost and MATCH_PARENT params
		// are set explicitly.
		baseView = inflater.inflate(getContentViewID(), null);
		baseView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		return baseView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		if (needRegisterEventBus()) {
			EventBus.getDefault().unregister(this);
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
	}
	
	protected View findViewById(int id) {
		// Falls back to getView() when onCreateView has not stored a view.
		if (baseView == null)
			baseView = getView();
		return baseView.findViewById(id);
	}
	
	public void setCourse(TCourse1 tCourse) {
		this.tCourse = tCourse;
	}
	
	public void updateCourseData(TCourse1 tCourse) {
		this.tCourse = tCourse;
		onUpdateCourseData();
	}
	
	public void setRpTabs(RadioGroup rpTabs) {
		this.rpTabs = rpTabs;
	}
	
	protected abstract void onUpdateCourseData();
}
