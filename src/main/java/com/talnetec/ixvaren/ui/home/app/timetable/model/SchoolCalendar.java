/*
 * Holds one term's school calendar and derives, from the class start date, the epoch milliseconds
 * of the Monday that opens the first teaching week. Two instances are equal when year and term
 * match; equals ignores every other field.
 */
package com.talnetec.ixvaren.ui.home.app.timetable.model;

import android.annotation.SuppressLint;

import com.talnetec.ixvaren.local.AppLocalCache;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint("SimpleDateFormat")
public class SchoolCalendar implements Serializable{
	private static final long serialVersionUID = 1L;

	private String id;                 
    private String year;  //  学年              
    private String term;           
    private String termStartDate;  //  学期开始时间
    private String classStartDate; //  开课开始时间
    private String termEndDate;    //  学期结束时间
    private int weeks;             //  学期周数
    private String yearTerm;       //  学年学期
    
    /**
     * Zero means not yet computed; getClassStartDateValue fills it after a successful parse.
     */
    private long classStartDateValue; // 开课周一日期时间
    
	public String getId() {
		return id;
	}
	public String getYear() {
		return year;
	}
	public String getTerm() {
		return term;
	}
	public String getTermStartDate() {
		return termStartDate;
	}
	public String getClassStartDate() {
		return classStartDate;
	}
	public String getTermEndDate() {
		return termEndDate;
	}
	public int getWeeks() {
		return weeks;
	}
	
	/**
	 * 
	 * 开课开始日期不一定是周一，所以这里根据实际日期重新设置为本周的周一，
	 * 后期所有对整个开课日期的比较都以此为准
	 * 
	 */
	public long getClassStartDateValue() {
		// On a parse failure the value stays 0, so each later call parses again and clears the
		// cached calendar info again.
		if(classStartDateValue == 0) {
			try {
				// Parses in the device's default time zone, which gives local midnight of that
				// date.
				classStartDateValue = new SimpleDateFormat("yyyy-MM-dd").parse(classStartDate).getTime();
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(classStartDateValue);
				
				if (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
					// Moves to the Monday of the same Monday-first week; a Sunday date moves back
					// six days.
					calendar.setFirstDayOfWeek(Calendar.MONDAY);
					// With Monday as the first day, a Wednesday start moves back two days to that
					// week's Monday, and the time stays at midnight.
					calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
					classStartDateValue = calendar.getTimeInMillis();
				}
			} catch (Exception e) {
				AppLocalCache.saveSchoolCalendarInfo("");// 当开课日期出现异常，清除缓存的日历信息
			}
			
		}
		
		return classStartDateValue;
	}
	public String getYearTerm() {
		return yearTerm;
	}
	public void setYearTerm(String yearTerm) {
		this.yearTerm = yearTerm;
	}
	@Override
	public boolean equals(Object o) {
		if(o == null) {
			return false;
		}
		
		if(o instanceof SchoolCalendar) {
			SchoolCalendar c = (SchoolCalendar)o;
			
			// Only year and term are compared, and both must be non-null on this instance.
			if(year.equals(c.year) && term.equals(c.term)) {
				return true;
			}
		}
		
		return false;
		
	}
}
