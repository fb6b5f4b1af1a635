/*
 * Pairs a course id with the BaseCourseTabFragment1 subclass that shows one tab for that course.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import com.talnetec.ixvaren.ui.teaching.course.BaseCourseTabFragment1;

public class CourseTab1 {
	private String courseId;
	private Class<? extends BaseCourseTabFragment1> fragmentClass;
	
	public CourseTab1() { }
	
	public CourseTab1(String courseId, Class<? extends BaseCourseTabFragment1> fragmentClass) {
		this.courseId = courseId;
		this.fragmentClass = fragmentClass;
	}
	public String getCourseId() {
		return courseId;
	}
	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}
	public Class<? extends BaseCourseTabFragment1> getFragmentClass() {
		return fragmentClass;
	}
	/**
	 * Takes exactly Class<BaseCourseTabFragment1>, so unlike the constructor it does not accept
	 * the Class of a subclass.
	 */
	public void setFragmentClass(Class<BaseCourseTabFragment1> fragmentClass) {
		this.fragmentClass = fragmentClass;
	}
}
