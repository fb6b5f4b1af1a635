/*
 * Holds one elective course as text fields plus three boolean flags for conflict, drop permission
 * and confirmation. Most accessors return the stored value unchanged. getCapacity turns an empty
 * or zero capacity into display text, while getCreditsValue and getRegStuCountValue parse the
 * stored strings into floats for numeric use. Equality rests on classeId alone, so two course
 * objects with different codes or names still compare equal when their classeId matches.
 */
package com.talnetec.ixvaren.ui.home.app.education.model;

import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.model.BaseModel;

public class ElectiveCourse extends BaseModel {
	private static final long serialVersionUID = 1L;
	private String courseCode; // 课程编号
	private String courseName; // 课程名称
	private String categoryName; // 课程类别
	private String hours;
	private String credits; // 学分
	private String departmentName; // 院系
	private String classeId; // 班级
	private String moduleCode; // 选课板块
	private String seriesNum; // 轮次编号
	private String seriesCode; // 轮次代码
	private String teacherName; // 教师
	private String capacity; // 课程容量
	private String arrangeInfo; // 排课信息
	private String regStuCount; // 已报课程人数
	private boolean isConflict; // 选课是否冲突
	private String electiveId; // 选课码
	private boolean canDrop; // 是否能退课
	private boolean confirmed;
	private String limitGrades; // 限制年级ids
	private String limitDepartmentIds; // 限制院系ids
	private String limitMajorIds; // 限制专业ids

	public String getCourseCode() {
		return courseCode;
	}

	public void setCourseCode(String courseCode) {
		this.courseCode = courseCode;
	}

	public String getCourseName() {
		return courseName;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getHours() {
		return hours;
	}

	public void setHours(String hours) {
		this.hours = hours;
	}

	public String getCredits() {
		return credits;
	}

	/**
	 * Parses credits as a float, and any failure yields 0f: a null field (NullPointerException) or
	 * text like "abc" (NumberFormatException) both give zero, while "2.5" gives 2.5f.
	 */
	public float getCreditsValue() {
		try {
			return Float.parseFloat(credits);
		} catch (Exception e) {
			return 0f;
		}
	}

	public void setCredits(String credits) {
		this.credits = credits;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public String getClasseId() {
		return classeId;
	}

	public void setClasseId(String classeId) {
		this.classeId = classeId;
	}

	public String getModuleCode() {
		return moduleCode;
	}

	public void setModuleCode(String moduleCode) {
		this.moduleCode = moduleCode;
	}

	public String getSeriesNum() {
		return seriesNum;
	}

	public void setSeriesNum(String seriesNum) {
		this.seriesNum = seriesNum;
	}

	public String getSeriesCode() {
		return seriesCode;
	}

	public void setSeriesCode(String seriesCode) {
		this.seriesCode = seriesCode;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}

	/**
	 * Returns display text rather than the raw value: when StringUtil.isEmpty reports the field
	 * empty, or it is exactly "0", the result is "不限" (unlimited). "00" is not matched and passes
	 * through unchanged. Callers needing a number must not parse this result, since it can be
	 * non-numeric.
	 */
	public String getCapacity() {
		if (StringUtil.isEmpty(capacity) || "0".equals(capacity)) {
			return "不限";
		}
		return capacity;
	}

	public void setCapacity(String capacity) {
		this.capacity = capacity;
	}

	public String getArrangeInfo() {
		return arrangeInfo;
	}

	public void setArrangeInfo(String arrangeInfo) {
		this.arrangeInfo = arrangeInfo;
	}

	public String getRegStuCount() {
		return regStuCount;
	}

	/**
	 * Same parsing rule as getCreditsValue: the registered count as a float, or 0f for null or
	 * non-numeric text.
	 */
	public float getRegStuCountValue() {
		try {
			return Float.parseFloat(regStuCount);
		} catch (Exception e) {
			return 0f;
		}
	}

	public void setRegStuCount(String regStuCount) {
		this.regStuCount = regStuCount;
	}

	public boolean isConflict() {
		return isConflict;
	}

	public void setIsConflict(boolean isConflict) {
		this.isConflict = isConflict;
	}

	public String getElectiveId() {
		return electiveId;
	}

	public void setElectiveId(String electiveId) {
		this.electiveId = electiveId;
	}

	public boolean getCanDrop() {
		return canDrop;
	}

	public void setCanDrop(boolean canDrop) {
		this.canDrop = canDrop;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	public String getLimitGrades() {
		return limitGrades;
	}

	public void setLimitGrades(String limitGrades) {
		this.limitGrades = limitGrades;
	}

	public String getLimitDepartmentIds() {
		return limitDepartmentIds;
	}

	public void setLimitDepartmentIds(String limitDepartmentIds) {
		this.limitDepartmentIds = limitDepartmentIds;
	}

	public String getLimitMajorIds() {
		return limitMajorIds;
	}

	public void setLimitMajorIds(String limitMajorIds) {
		this.limitMajorIds = limitMajorIds;
	}

	
	
	/**
	 * Equal only when the other object is an ElectiveCourse whose classeId equals this one's,
	 * using String.equals called on the other course's classeId; course code, name and every other
	 * field are ignored, and null gives false.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof ElectiveCourse
				&& ((ElectiveCourse) o).classeId.equals(this.classeId)) {
			return true;
		}
		return false;
	}
}
