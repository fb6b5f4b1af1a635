/*
 * Reads school calendar terms and course timetables from the EducationApi module and maps the JSON
 * replies onto calendar and course models with Gson. Both calls identify the person by a student
 * code and a staff code.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.ui.home.app.timetable.model.Course;
import com.talnetec.ixvaren.ui.home.app.timetable.model.SchoolCalendar;
import com.talnetec.ixvaren.ui.home.app.timetable.model.SchoolCalendarResult;

import java.util.List;

public class TimeTableBiz extends BaseBiz {

	private static final String MODULE_NAME = "EducationApi";

	/**
	 * 获取年份学期，其中最好处理为异步加载
	 * 
	 * @param number
	 * @param staffCode
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static SchoolCalendarResult getSchoolCalendarData(String number, String staffCode) throws BizFailure, ZYException {
		JsonElement jsonEle = request(MODULE_NAME, "calendar", "studentCode", number, "staffCode", staffCode);
		Gson gson = new GsonBuilder().create();
		SchoolCalendarResult result = gson.fromJson(jsonEle, SchoolCalendarResult.class);
		// The current calendar is parsed as a separate object, so it is looked up in the list with
		// equals; for example a match at index 2 makes the current term the very same instance as
		// list element 2, so later reference comparisons against list items hold. With no match,
		// index is -1 and the separately parsed object is kept.
		int index = result.getSchoolCalendarlist().indexOf(result.getCurrentSchoolCalendar());
		if (index != -1) {
			SchoolCalendar schoolCalendar = result.getSchoolCalendarlist().get(index);
			result.setCurrentSchoolCalendar(schoolCalendar);
		}
		return result;
	}

	/**
	 * 获得课表数据
	 * 
	 * @param year
	 * @param term
	 * @param number
	 * @param staffCode
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static List<Course> getCourseList(String year, String term, String number, String staffCode) throws BizFailure, ZYException {
		JsonElement jsonEle = request(MODULE_NAME, "timetable", "year", year, "term", term, "studentCode", number, "staffCode", staffCode);
		Gson gson = new GsonBuilder().create();
		// The anonymous TypeToken subclass carries the generic List<Course> type, which a plain
		// Class literal cannot express.
		return gson.fromJson(jsonEle, new TypeToken<List<Course>>() {
		}.getType());
	}

}
