/*
 * Gson target for a response that holds the current term under "currentSemester" and the list of
 * terms under "schoolCalendars". The @SerializedName values are the JSON keys, and the getters and
 * setters pass the values through unchanged.
 */
package com.talnetec.ixvaren.ui.home.app.timetable.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SchoolCalendarResult {
	@SerializedName("currentSemester")
	private SchoolCalendar currentSchoolCalendar;
	@SerializedName("schoolCalendars")
	private List<SchoolCalendar> schoolCalendarlist;
	
	public SchoolCalendarResult() {
	}

	public SchoolCalendar getCurrentSchoolCalendar() {
		return currentSchoolCalendar;
	}

	public void setCurrentSchoolCalendar(SchoolCalendar currentSchoolCalendar) {
		this.currentSchoolCalendar = currentSchoolCalendar;
	}

	public List<SchoolCalendar> getSchoolCalendarlist() {
		return schoolCalendarlist;
	}

	public void setSchoolCalendarlist(List<SchoolCalendar> schoolCalendarlist) {
		this.schoolCalendarlist = schoolCalendarlist;
	}

}
