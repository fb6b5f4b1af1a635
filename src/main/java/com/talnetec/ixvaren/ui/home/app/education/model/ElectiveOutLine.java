/*
 * Describes the selection limits of one course category within a period: minimum, maximum and
 * current credits and course counts, plus start and end times held as strings. The six limit
 * getters fill empty values with display text, so their results are meant for showing on screen
 * rather than for arithmetic.
 */
package com.talnetec.ixvaren.ui.home.app.education.model;

import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.model.BaseModel;

public class ElectiveOutLine extends BaseModel {
	private static final long serialVersionUID = 1L;
	private String courseCategoryCode;
	private String courseCategoryName;
	private long periodId;
	private String startTime;
	private String endTime;
	private String minCredits;
	private String maxCredits;
	private String currentCredits;
	private String minCourses;
	private String maxCourses;
	private String currentCourses;

	public String getCourseCategoryCode() {
		return courseCategoryCode;
	}

	public void setCourseCategoryCode(String courseCategoryCode) {
		this.courseCategoryCode = courseCategoryCode;
	}

	public String getCourseCategoryName() {
		return courseCategoryName;
	}

	public void setCourseCategoryName(String courseCategoryName) {
		this.courseCategoryName = courseCategoryName;
	}

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	/**
	 * Empty minimum and current values read as "0", while empty maximum values read as "不限"
	 * (unlimited); for example minCredits "10" with an unset maxCredits displays as 10 to 不限.
	 */
	public String getMinCredits() {
		return StringUtil.isEmpty(minCredits) ? "0" : minCredits;
	}

	public void setMinCredits(String minCredits) {
		this.minCredits = minCredits;
	}

	/**
	 * An empty maximum means no limit, so this result may be non-numeric text and cannot be parsed
	 * as a number.
	 */
	public String getMaxCredits() {
		return StringUtil.isEmpty(maxCredits) ? "不限" : maxCredits;
	}

	public void setMaxCredits(String maxCredits) {
		this.maxCredits = maxCredits;
	}

	public String getCurrentCredits() {
		return StringUtil.isEmpty(currentCredits) ? "0" : currentCredits;
	}

	public void setCurrentCredits(String currentCredits) {
		this.currentCredits = currentCredits;
	}

	public String getMinCourses() {
		return StringUtil.isEmpty(minCourses) ? "0" : minCourses;
	}

	public void setMinCourses(String minCourses) {
		this.minCourses = minCourses;
	}

	/**
	 * Same rule as getMaxCredits: empty becomes "不限" instead of a number.
	 */
	public String getMaxCourses() {
		return StringUtil.isEmpty(maxCourses) ? "不限" : maxCourses;
	}

	public void setMaxCourses(String maxCourses) {
		this.maxCourses = maxCourses;
	}

	public String getCurrentCourses() {
		return StringUtil.isEmpty(currentCourses) ? "0" : currentCourses;
	}

	public void setCurrentCourses(String currentCourses) {
		this.currentCourses = currentCourses;
	}

}
