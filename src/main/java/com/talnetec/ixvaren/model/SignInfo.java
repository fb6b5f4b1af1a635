/*
 * Read-only sign-in data filled by Gson.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

/**
 * 学生当前可签到的自动点名信息:点名id、课程、老师及老师发起点名时的位置
 */
public class SignInfo extends BaseModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Read from "call_list_id" and returned by getCtrId.
	 */
	@SerializedName("call_list_id")
	private int ctrId;
	@SerializedName("course_name")
	private String courseName;
	@SerializedName("teacher_name")
	private String teacherName;
	/**
	 * A missing latitude or longitude key leaves 0.0, the same value as a real position at 0.
	 */
	@SerializedName("latitude")
	private double latitude;
	@SerializedName("longitude")
	private double longitude;

	public int getCtrId() {
		return ctrId;
	}

	public String getCourseName() {
		return courseName;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
