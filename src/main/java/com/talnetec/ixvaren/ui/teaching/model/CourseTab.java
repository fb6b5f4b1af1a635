/*
 * Pairs a course id with the BaseCourseTabFragment subclass that shows one tab for that course.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import com.talnetec.ixvaren.ui.teaching.course.BaseCourseTabFragment;

public class CourseTab {
	private String courseId;
	private Class<? extends BaseCourseTabFragment> fragmentClass;
	
	public CourseTab() { }
	
	public CourseTab(String courseId, Class<? extends BaseCourseTabFragment> fragmentClass) {
		this.courseId = courseId;
		this.fragmentClass = fragmentClass;
	}
	public String getCourseId() {
		return courseId;
	}
	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}
	public Class<? extends BaseCourseTabFragment> getFragmentClass() {
		return fragmentClass;
	}
	/**
	 * Takes exactly Class<BaseCourseTabFragment>, so unlike the constructor it does not accept the
	 * Class of a subclass.
	 */
	public void setFragmentClass(Class<BaseCourseTabFragment> fragmentClass) {
		this.fragmentClass = fragmentClass;
	}
}
