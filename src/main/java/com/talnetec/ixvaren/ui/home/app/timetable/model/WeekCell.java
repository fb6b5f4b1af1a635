/*
 * Pairs a week number with that week's lesson grid, where 1 marks a class, the same layout that
 * WeekCellUtil.getSyllabusBitmap draws. The constructor and accessors keep the array reference as
 * given.
 */
package com.talnetec.ixvaren.ui.home.app.timetable.model;

public class WeekCell {
	/**周数*/
	private int weekNumber;
	/**
	 * 周数图片(横坐标为星期，纵坐标为第几节)
	 * 如：	第i节上有课
	 * 		===>	weekdatas[x][i-1] = 1
	 *   	反之	没有课
	 * 		===>	weekdatas[x][i-1] = 0
	 */
	private int[][] weekdatas;
	
	public WeekCell(int weekNumber, int[][] weekdatas) {
		super();
		this.weekNumber = weekNumber;
		this.weekdatas = weekdatas;
	}

	public int getWeekNumber() {
		return weekNumber;
	}
	public void setWeekNumber(int weekNumber) {
		this.weekNumber = weekNumber;
	}
	public int[][] getWeekdatas() {
		return weekdatas;
	}
	public void setWeekdatas(int[][] weekdatas) {
		this.weekdatas = weekdatas;
	}
	
}
