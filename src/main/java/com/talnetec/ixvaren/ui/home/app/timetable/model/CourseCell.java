/*
 * Groups the courses shown in one timetable cell and derives the cell's text, background and color
 * from the list order. The first course is the one displayed, and the second is checked only to
 * decide whether the cell shows a conflict. An empty cell yields 0, an empty name or a transparent
 * background.
 */
package com.talnetec.ixvaren.ui.home.app.timetable.model;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.home.app.timetable.util.TimeTableUtil;

import java.util.ArrayList;
import java.util.List;

public class CourseCell {
	/**
	 * Order matters: index 0 drives every derived value below, and index 1 decides conflict and
	 * the collapsed look.
	 */
	private List<Course> courseList = new ArrayList<Course>();

	public void addCourse(Course course) {
		courseList.add(course);
	}

	public List<Course> getCourseList() {
		return courseList;
	}

	public void setCourseList(List<Course> courseList) {
		this.courseList = courseList;
	}

	public int getStrtLesson() {
		if (courseList.size() == 0) {
			return 0;
		}

		return courseList.get(0).getStartLesson();
	}

	public int getEndLesson() {
		if (courseList.size() == 0) {
			return 0;
		}

		return courseList.get(0).getEndLesson();
	}

	/**
	 * The conflict text appears only when the first two courses both meet in the selected week;
	 * otherwise the first course is shown as name@room.
	 */
	public String getCellName(int selectedWeek) {
		if(courseList.size() == 0) {
			return "";
		}else if(TimeTableUtil.isConflictInCell(this, selectedWeek)){
			return "\n[课程冲突]\n\n点击查看";
		}else {
			Course course = courseList.get(0);
			return course.getName() + "@" + course.getRoomName();
		}
	}

	/**
	 * A non-empty cell has four outcomes. A lone course that meets gets its normal colored
	 * background. If the first two courses both meet, the cell gets the conflict background. If
	 * only the first meets, it gets its collapsed colored background. If the first does not meet,
	 * the cell is gray, and collapsed when it holds more than one course.
	 */
	public int getCellBgRes(int selectedWeek) {
		int count = courseList.size();
		
		if(count == 0) {
			return R.drawable.transparent;
		}else {
			Course course = courseList.get(0);
			
			if(course.isNeedLearnAtSelectedWeek(selectedWeek)) {
				if(count == 1) {
					return TimeTableUtil.getCourseCellNormalBgRes(course.getId());
				}else if(courseList.get(1).isNeedLearnAtSelectedWeek(selectedWeek)) {
					return R.drawable.ic_course_conflict_bg_collapse;
				}else {
					return TimeTableUtil.getCourseCellColleapseBgRes(course.getId());
				}
			}else {
				return count > 1 ? R.drawable.ic_course_bg_gray_collapse : R.drawable.ic_course_bg_gray_normal;
			}
		}
		
	}

	public int getTextColor(int selectedWeek) {
		if(courseList.size() == 0) {
			return 0;
		}else {
			return courseList.get(0).getTextColor(selectedWeek);
		}
	}
}
