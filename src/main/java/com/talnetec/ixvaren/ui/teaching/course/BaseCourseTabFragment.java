/*
 * Base for the fragments shown as tabs of a course page. A subclass gives its layout through
 * getContentViewID, and onCreateView inflates that layout to fill the container. The host passes
 * course and lesson data in through the setters, which only store values, or through
 * updateCourseData, which stores them and then calls onUpdateCourseData so the subclass can
 * refresh. EventBus registration is opt-in through needRegisterEventBus and is paired between
 * onCreate and onDestroy.
 */
package com.talnetec.ixvaren.ui.teaching.course;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.talnetec.ixvaren.ui.teaching.model.TCourse1;
import com.talnetec.ixvaren.ui.teaching.model.TCourseResult;
import com.talnetec.ixvaren.ui.teaching.model.TLessonsResult;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseCourseTabFragment extends Fragment {
	protected TCourseResult courseResult;
	
	protected TCourse1 tCourse;
	
	protected TLessonsResult lessonData;
	
	protected static final String TAG = "BASE_COURSE_TAB_FRAGMENT";
	
	protected View baseView;
	
	protected RadioGroup rpTabs;
	
	protected abstract int getContentViewID();
	
	/**
	 * Called in both onCreate and onDestroy, so an override must give the same answer each time
	 * for registration and unregistration to pair up.
	 */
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
		// No parent is passed, so the root's XML layout params are dropped; the next line sets
		// fill-parent params in their place.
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
		// Uses the view stored by onCreateView, falling back to getView() when that field has not
		// been set.
		if (baseView == null)
			baseView = getView();
		return baseView.findViewById(id);
	}
	
	public void setCourseResult(TCourseResult courseResult) {
		this.courseResult = courseResult;
	}
	
	public void setCourse(TCourse1 tCourse) {
		this.tCourse = tCourse;
	}
	
	public void setLessonData(TLessonsResult lessonData) {
		this.lessonData = lessonData;
	}
	
	/**
	 * Leaves tCourse as it was; the three-argument overload replaces it as well.
	 */
	public void updateCourseData(TCourseResult courseResult, TLessonsResult lessonData) {
		this.courseResult = courseResult;
		this.lessonData = lessonData;
		onUpdateCourseData();
	}
	
	public void updateCourseData(TCourseResult courseResult, TLessonsResult lessonData, TCourse1 tCourse) {
		this.courseResult = courseResult;
		this.lessonData = lessonData;
		this.tCourse = tCourse;
		onUpdateCourseData();
	}
	
	public void setRpTabs(RadioGroup rpTabs) {
		this.rpTabs = rpTabs;
	}
	
	protected abstract void onUpdateCourseData();
}
