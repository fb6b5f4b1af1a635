/*
 * Shared timetable helpers. They give Chinese weekday names for 1-7, Monday first, and fifteen
 * background drawables chosen by course id in normal and collapsed forms. They also work out the
 * current teaching week from a start time, score courses for ordering, and run the conflict test
 * that CourseCell uses.
 */
package com.talnetec.ixvaren.ui.home.app.timetable.util;

import android.annotation.SuppressLint;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.home.app.timetable.model.Course;
import com.talnetec.ixvaren.ui.home.app.timetable.model.CourseCell;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class TimeTableUtil {
	/**
	 * 星期的中文常用名缓存
	 */
	private static final Map<Integer, String> WEEKDAY_NAME_CACHE;
	static {
		WEEKDAY_NAME_CACHE = new HashMap<Integer, String>();
		WEEKDAY_NAME_CACHE.put(1, "周一");
		WEEKDAY_NAME_CACHE.put(2, "周二");
		WEEKDAY_NAME_CACHE.put(3, "周三");
		WEEKDAY_NAME_CACHE.put(4, "周四");
		WEEKDAY_NAME_CACHE.put(5, "周五");
		WEEKDAY_NAME_CACHE.put(6, "周六");
		WEEKDAY_NAME_CACHE.put(7, "周日");
	}
	
	// 常规课程背景资源缓存
	private static final Map<Integer, Integer> COURSE_CELL_BG_NORMAL_CACHE = new HashMap<Integer, Integer>();
	static {
		// Keys 0-14 line up with the remainder of a course id divided by 15.
		COURSE_CELL_BG_NORMAL_CACHE.put(0, R.drawable.ic_course_bg_1);
		COURSE_CELL_BG_NORMAL_CACHE.put(1, R.drawable.ic_course_bg_2);
		COURSE_CELL_BG_NORMAL_CACHE.put(2, R.drawable.ic_course_bg_3);
		COURSE_CELL_BG_NORMAL_CACHE.put(3, R.drawable.ic_course_bg_4);
		COURSE_CELL_BG_NORMAL_CACHE.put(4, R.drawable.ic_course_bg_5);
		COURSE_CELL_BG_NORMAL_CACHE.put(5, R.drawable.ic_course_bg_6);
		COURSE_CELL_BG_NORMAL_CACHE.put(6, R.drawable.ic_course_bg_7);
		COURSE_CELL_BG_NORMAL_CACHE.put(7, R.drawable.ic_course_bg_8);
		COURSE_CELL_BG_NORMAL_CACHE.put(8, R.drawable.ic_course_bg_9);
		COURSE_CELL_BG_NORMAL_CACHE.put(9, R.drawable.ic_course_bg_10);
		COURSE_CELL_BG_NORMAL_CACHE.put(10, R.drawable.ic_course_bg_11);
		COURSE_CELL_BG_NORMAL_CACHE.put(11, R.drawable.ic_course_bg_12);
		COURSE_CELL_BG_NORMAL_CACHE.put(12, R.drawable.ic_course_bg_13);
		COURSE_CELL_BG_NORMAL_CACHE.put(13, R.drawable.ic_course_bg_14);
		COURSE_CELL_BG_NORMAL_CACHE.put(14, R.drawable.ic_course_bg_15);
	}
	
	// 折叠课程背景资源缓存
	private static final Map<Integer, Integer> COURSE_CELL_BG_COLLEAPSE_CACHE = new HashMap<Integer, Integer>();
	static {
		COURSE_CELL_BG_COLLEAPSE_CACHE.put(0, R.drawable.ic_course_bg_1_collapse);
		COURSE_CELL_BG_COLLEAPSE_CACHE.put(1, R.drawable.ic_course_bg_2_collapse);
		COURSE_CELL_BG_COLLEAPSE_CACHE.put(2, R.drawable.ic_course_bg_3_collapse);
		COURSE_CELL_BG_COLLEAPSE_CACHE.put(3, R.drawable.ic_course_bg_4_collapse);
		COURSE_CELL_BG_COLLEAPSE_CACHE.put(4, R.drawable.ic_course_bg_5_collapse);
		COURSE_CELL_BG_COLLEAPSE_CACHE.put(5, R.drawable.ic_course_bg_6_collapse);
		COURSE_CELL_BG_COLLEAPSE_CACHE.put(6, R.drawable.ic_course_bg_7_collapse);
		COURSE_CELL_BG_COLLEAPSE_CACHE.put(7, R.drawable.ic_course_bg_8_collapse);
		COURSE_CELL_BG_COLLEAPSE_CACHE.put(8, R.drawable.ic_course_bg_9_collapse);
		COURSE_CELL_BG_COLLEAPSE_CACHE.put(9, R.drawable.ic_course_bg_10_collapse);
		COURSE_CELL_BG_COLLEAPSE_CACHE.put(10, R.drawable.ic_course_bg_11_collapse);
		COURSE_CELL_BG_COLLEAPSE_CACHE.put(11, R.drawable.ic_course_bg_12_collapse);
		COURSE_CELL_BG_COLLEAPSE_CACHE.put(12, R.drawable.ic_course_bg_13_collapse);
		COURSE_CELL_BG_COLLEAPSE_CACHE.put(13, R.drawable.ic_course_bg_14_collapse);
		COURSE_CELL_BG_COLLEAPSE_CACHE.put(14, R.drawable.ic_course_bg_15_collapse);
	}
	
	/**
	 * 24*60*60*1000 is 86,400,000 ms, and WEEK_MILLISECOND is 604,800,000 ms.
	 */
	public static final long DAY_MILLISECOND = 24 * 60 * 60 * 1000;
	public static final long WEEK_MILLISECOND = 7 * DAY_MILLISECOND;
	
	/**
	 * 获取星期的中文常用名
	 */
	public static String getWeekdayName(int weekdayNumber) {
		// Returns null for any number outside 1-7.
		return WEEKDAY_NAME_CACHE.get(weekdayNumber);
	}
	
	/**
	 * 获取课程背景
	 */
	public static int getCourseCellNormalBgRes(long id) {
		// The cast binds before %, so the id is narrowed to int and then reduced mod 15: id 17
		// gives key 2, which is ic_course_bg_3. Keys exist only for 0-14, so the narrowed id needs
		// to be non-negative.
		return COURSE_CELL_BG_NORMAL_CACHE.get((int)id % 15);
	}
	
	// 只适合一个单元格内多个课程时的背景
	public static int getCourseCellColleapseBgRes(long id) {
		// Uses the same id-to-key mapping as the normal background, so a course's collapsed and
		// normal backgrounds share one color index.
		return COURSE_CELL_BG_COLLEAPSE_CACHE.get((int)id % 15);
	}
	
	/**
	 * Returns the first week i, from 1 to weeks, whose end (start plus i whole weeks) is at or
	 * after now. Example: ten days after the start, week 1 ends at day 7 and week 2 at day 14, so
	 * the result is 2. Exactly seven days after the start still counts as week 1. Before the start
	 * or after the last week, the result is 1.
	 */
	public static int calculateCurrentWeek(long classStartMillisecondValue, int weeks) {
		long millisecondNow = System.currentTimeMillis();
		
		if(millisecondNow < classStartMillisecondValue) {
			return 1;
		}else {
			for(int i=1; i<= weeks; i++) {
				if(millisecondNow <= classStartMillisecondValue + i*WEEK_MILLISECOND) {
					return i;
				}
			}
		}
		
		return 1;
	}

	/**
	 * A higher score means earlier placement. Example: a course that meets in the selected week,
	 * starts at lesson 3 and has subType 2 scores 100 - 30 - 2 = 68; the same course outside that
	 * week scores -132.
	 */
	public static int calculateCoursePriorityValue(Course course, int selectedWeek) {
		int result = 0;
		
		// 选中周需要上的课程优先级往前排，不需要上的往后排
		result += course.isNeedLearnAtSelectedWeek(selectedWeek) ? 100 : -100;
		// 时间早的课程优先级往前排，晚的课程优先级往后排
		result += course.getStartLesson() * -1 * 10;
		// 子类型值越大优先级越往后排
		result += course.getSubType() * -1;
		
		return result;
	}
	
	/**
	 * Only the first two entries are tested, so the order of the cell's list decides what counts
	 * as a conflict.
	 */
	public static boolean isConflictInCell(CourseCell courseCell, int selectedWeek) {
		List<Course> courseList = courseCell.getCourseList();
		
		if (courseList.size() <= 1) {
			return false;
		} else if (courseList.get(0).isNeedLearnAtSelectedWeek(selectedWeek)
				&& courseList.get(1).isNeedLearnAtSelectedWeek(selectedWeek)) {
			return true;
		}

		return false;
	}
}
