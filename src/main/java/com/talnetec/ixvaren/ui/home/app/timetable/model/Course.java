/*
 * Holds one timetable course as read by Gson, using only the @Expose fields and renaming
 * courseCode and teachers, plus two lazily filled caches. The weeks string is split and sorted by
 * number into weekList the first time getWeeks or isNeedLearnAtSelectedWeek runs. The classNums
 * string is parsed into startLesson and endLesson the first time a lesson getter, hasSameLesson or
 * isNeedlearnAtSelectedLesson runs. The display helpers pick the text color and background from
 * whether the course meets in a given week. The colored background is chosen in TimeTableUtil from
 * the id.
 */
package com.talnetec.ixvaren.ui.home.app.timetable.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.home.app.timetable.util.TimeTableUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Course implements Serializable{
	public static final int TYPE_OTHER = 9;
	private static final long serialVersionUID = 1L;
	@Expose
	private long id;
	@Expose
	@SerializedName(value="courseCode")
	private String code;
	@Expose
	private String name;
	@Expose
	private int weekday;
	@Expose
	private String clazzNames;
	@Expose 
	private String roomName;
	@Expose
	private String classNums;	// 上课节次
	@Expose
	private String weeks;	// 上课周次
	@Expose
	private String contentName;	// 课程内容
	@Expose
	private int studentNum;	// 学生人数
	@Expose
	private int sectionNum;	// 节数
	@Expose
	private int type;	// 课程类型
	@Expose 
	private int subType;	// 子类型
	@Expose 
	private String subTypeName;	// 课程类型名称
	@Expose
	@SerializedName(value="teachers")
	private List<Teacher> teacherList;
	
	/**
	 * Built once from weeks and never rebuilt, so a later setWeeks does not change the week
	 * answers once this list has been filled.
	 */
	private List<String> weekList;	// 需要上课的周次缓存
	/**
	 * Zero means not yet parsed, and the lesson getters use 0 as the signal to parse classNums, so
	 * a stored value of 0 is parsed again on each call.
	 */
	private int startLesson;	// 课程开始节次，冲突比较时会用
	private int endLesson;		// 课程结束节次
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getWeekday() {
		return weekday;
	}
	public void setWeekday(int weekday) {
		this.weekday = weekday;
	}
	public String getClazzNames() {
		return clazzNames;
	}
	public void setClazzNames(String clazzNames) {
		this.clazzNames = clazzNames;
	}
	public String getRoomName() {
		return roomName;
	}
	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}
	public String getClassNums() {
		return classNums;
	}
	public void setClassNums(String classNums) {
		this.classNums = classNums;
	}
	/**
	 * Rebuilds the comma-joined string from the sorted cache, so "5,1,3" comes back as "1,3,5";
	 * each entry gets a leading comma and substring(1) drops the first one.
	 */
	public String getWeeks() {
		genWeekList();

		String result = "";
		for(String week : weekList)
			result += "," + week;
		
		return result.substring(1);
	}
	public void setWeeks(String weeks) {
		this.weeks = weeks;
	}
	public String getContentName() {
		return contentName;
	}
	public void setContentName(String contentName) {
		this.contentName = contentName;
	}
	public int getStudentNum() {
		return studentNum;
	}
	public void setStudentNum(int studentNum) {
		this.studentNum = studentNum;
	}
	public int getSectionNum() {
		return sectionNum;
	}
	public void setSectionNum(int sectionNum) {
		this.sectionNum = sectionNum;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	
	public int getSubType() {
		return subType;
	}
	public void setSubType(int subType) {
		this.subType = subType;
	}
	public String getSubTypeName() {
		return subTypeName;
	}
	public void setSubTypeName(String subTypeName) {
		this.subTypeName = subTypeName;
	}
	public List<Teacher> getTeacherList() {
		return teacherList;
	}
	/**
	 * Matches by exact string against the cached entries, so week 3 matches "3" but not "03" or "
	 * 3".
	 */
	public boolean isNeedLearnAtSelectedWeek(int selectedWeek) {
		genWeekList();
		
		return weekList.indexOf(selectedWeek+"") != -1;
	}
	/**
	 * Splits weeks on commas and sorts the pieces by numeric value, so "10,2,9" becomes 2, 9, 10
	 * rather than string order; a value with no comma becomes a one-element list. Any pair that is
	 * not numeric compares as equal, so those entries keep their relative places. The contains
	 * check needs weeks to be non-null.
	 */
	private void genWeekList() {
		if(weekList == null) {
			if(this.weeks.contains(",")) {
				String[] weeklyArr = weeks.split(",");
				
				// Arrays.asList gives a fixed-size list backed by the array, and Collections.sort
				// can still reorder it because sorting only sets elements.
				weekList = Arrays.asList(weeklyArr);
				
				
				Collections.sort(weekList, new Comparator<String>() {

					@Override
					public int compare(String lhs, String rhs) {
						int left = 0;
						int right = 0;
								
						try {
							left = Integer.valueOf(lhs);
							right = Integer.valueOf(rhs);
						} catch (Exception e) {
							return 0;
						}
						
						return left - right;
					}
				});
			}else {
				weekList = new ArrayList<String>();
				weekList.add(weeks);
			}
		}
	}
	/**
	 * Inclusive range test on the parsed lessons: a course at "3-4" answers true for 3 and 4 only.
	 */
	public boolean isNeedlearnAtSelectedLesson(int selectedLesson) {
		// Forces the parse of classNums so that endLesson is also filled before the comparison.
		if(startLesson == 0)
			getStartLesson();
		
		return selectedLesson >= startLesson && selectedLesson <= endLesson;
	}
	/**
	 * Parses classNums on the first call: "3-4" gives start 3 and end 4, "1-2-3" takes the first
	 * and last pieces (1 and 3), and "5" gives 5 for both. Both fields are filled at once, so
	 * callers can read endLesson directly after calling this.
	 */
	public int getStartLesson() {
		if(startLesson == 0) {
			if(classNums.contains("-")) {
				String[] tempArr = classNums.split("-");
				startLesson = Integer.parseInt(tempArr[0]);
				endLesson = Integer.parseInt(tempArr[tempArr.length-1]);
			}else {
				startLesson = Integer.parseInt(classNums);
				endLesson = startLesson;
			}
		}
		
		return startLesson;
	}
	public void setStartLesson(int startLesson) {
		this.startLesson = startLesson;
	}
	/**
	 * Runs the same parse as getStartLesson but is triggered by endLesson being 0, so either
	 * getter fills both fields.
	 */
	public int getEndLesson() {
		if(endLesson == 0) {
			if(classNums.contains("-")) {
				String[] tempArr = classNums.split("-");
				startLesson = Integer.parseInt(tempArr[0]);
				endLesson = Integer.parseInt(tempArr[tempArr.length-1]);
			}else {
				startLesson = Integer.parseInt(classNums);
				endLesson = startLesson;
			}
		}
		
		return endLesson;
	}
	public void setEndLesson(int endLesson) {
		this.endLesson = endLesson;
	}
	/**
	 * Tests whether the two inclusive lesson ranges overlap, ignoring week and weekday. Example:
	 * this 3-4 and other 4-6 pass the first check, because 4 lies in 3..4; this 3-4 and other 1-5
	 * pass only the containment check.
	 */
	public boolean hasSameLesson(Course other) {
		// Both calls are made for their side effect of parsing start and end before the fields are
		// read directly below.
		this.getStartLesson();
		other.getStartLesson();
		
		// 判断other的课程开始时间是否在this时间内
		if(other.startLesson >= this.startLesson && other.startLesson <= this.endLesson) {
			return true;
		}
		
		// 判断other的课程结束时间是否在this时间内
		if(other.endLesson >= this.startLesson && other.endLesson <= this.endLesson) {
			return true;
		}
		
		// 判断this课程是否被包含在other时间内
		if(this.startLesson >= other.startLesson && this.endLesson <= other.endLesson) {
			return true;
		}
		
		return false;
	}

	/**
	 * Opaque white as an ARGB int when the course meets in the selected week, opaque gray
	 * otherwise.
	 */
	public int getTextColor(int selectedWeek) {
		return isNeedLearnAtSelectedWeek(selectedWeek) ? 0xFFFFFFFF : 0xFF999999;
	}

	/**
	 * A course that meets gets one of fifteen colored backgrounds chosen by id; every other course
	 * shares the gray one.
	 */
	public int getCourseBgRes(int selectedWeek) {
		return isNeedLearnAtSelectedWeek(selectedWeek) ? TimeTableUtil.getCourseCellNormalBgRes(id) : R.drawable.ic_course_bg_gray_normal;
	}
}
